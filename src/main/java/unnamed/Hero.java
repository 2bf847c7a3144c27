/*
 * Runs one object's update each frame. syncPosition reads the key state and picks a next state
 * code, moves the object through moveHorizontal and the collision helpers, and, when the code
 * changes, reports it through applyEventsMode before storing it in signedBytes[2]. Positions are
 * held shifted left by GameScene.zoomShift, so a step such as 4 or 8 is shifted up before it
 * changes posX or posY, and a position is shifted down before it is compared with the view bounds.
 * In most states syncPosition copies position, state and facing into the saved fields, and onHurt
 * and chooseNextState use that copy to place the object again after it drops below the view.
 * playAnimation runs on a frame cadence at the end of syncPosition, and paint skips odd values of
 * the variables[7] countdown so the object blinks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * State codes kept in signedBytes[2] include 14, a rising arc driven by a positive signedBytes[9];
 * 15, a fall whose step grows as signedBytes[9] goes more negative; 16, a hidden sideways dash;
 * 17, in which syncPosition stops after its base call; and 18, a hidden drift entered when
 * signedBytes[1] reaches zero. signedBytes[8] holds an eight-way direction index from 0 to 7, and
 * signedBytes[10] holds the last sub-animation index passed to applyEventsMode, with -1 forcing
 * the next one to differ.
 */
public class Hero extends GameObject {
    
    /**
     * Saved position, taken each frame the state is not 14, 15 or 18, or copied from the parent by
     * startFall; chooseNextState places the object relative to it.
     */
    int savedX;
    int savedY;
    /**
     * State code at the time of the snapshot, or 25 after startFall; chooseNextState selects its
     * placement rule from this value.
     */
    byte lastState;
    /**
     * Facing flag booleans[0] at the snapshot, which chooseNextState writes back together with the
     * matching transform bits 2 or 0.
     */
    boolean lastFacing;
    /**
     * Counts frames in which key 16384 or 8192 is held while booleans[1] is set; the 4096 branch
     * and the no-key branch of the key check reset it to 0.
     */
    int attackCount;
    
    /**
     * True only when the base advance succeeds and speed is 0, so a nonzero speed makes it false
     * even when the base step returned true.
     */
    public boolean advance() {
        return super.advance() && (speed == 0);
    }
    
    /**
     * Called when signedBytes[1] has run out, either after a drop below the view or at the end of
     * the hidden drift. It refills the per-life values from GameScene.stateMachine, may clear a
     * bit of signedBytes[4], and returns the state code chosen by chooseNextState; the caller then
     * sets signedBytes[2] to -1 so that code is treated as a change.
     */
    public byte onHurt() {
        GameScreen.resetKeyState(GameScreen.fastKeys);
        
        // Slot 0 is decremented only when stateMachine flag 45 is nonzero; once it reaches 0,
        // syncPosition stops after its timers and paint draws nothing.
        if(GameScene.stateMachine.signedBytes[45] != 0) 
            signedBytes[0]--;
        
        // signedBytes[1] is refilled from stateMachine slot 1, and syncPosition decrements it on
        // each drop below the view.
        signedBytes[1] = GameScene.stateMachine.signedBytes[1];
        // Three times stateMachine slot 23, for example 4 gives 12; after the byte cast, values of
        // slot 23 above 42 wrap past 127.
        signedBytes[7] = (byte) (( GameScene.stateMachine.signedBytes[23] ) * 3);
        // Blink countdown of 100 frames per unit of stateMachine slot 24, for example 2 gives 200;
        // syncPosition decrements it and paint hides odd values.
        variables[7] = (short) (GameScene.stateMachine.signedBytes[24] * 100);
        signedBytes[11] = 0;
        
        // The flag index is 27 while stateMachine slot 0 is 0 to 2 and 36 while it is 3 to 5; the
        // bit handling below runs only when that flag byte is zero.
        if(GameScene.stateMachine.signedBytes[27 + (GameScene.stateMachine.signedBytes[0] / 3) * 9] == 0) {
            // When signedBytes[3] and signedBytes[4] are both 1, both are cleared and followJump
            // is not called.
            if((signedBytes[3] == 1) && (signedBytes[4] == 1)) {
                signedBytes[4] = 0;
                signedBytes[3] = 0;
            } else {
                // prev is read before followJump runs, so the bit cleared afterwards matches the
                // value signedBytes[3] held on entry.
                byte prev = signedBytes[3];
                followJump(GameScene.extraData, ids, 1, delays, counters, slots);
                // Clears bit prev-1 of signedBytes[4], for example prev 3 clears the value 4 and
                // keeps the other bits; prev 0 clears nothing.
                if(prev != 0) 
                    signedBytes[4] &= ~(1 << (prev - 1));
            }
        } 
        
        // With slot 0 exhausted, the blink countdown is shortened to 20 frames.
        if(signedBytes[0] == 0)
            variables[7] = 20;
        return chooseNextState();
    }
    
    /**
     * Places the object again and returns its starting state code. The rule is chosen first from
     * stateMachine slots 2 and 0 and then from lastState; the result is one of 9, 11, 13, 14 or
     * 15, where 14 starts a rise with signedBytes[9] at 12 and 15 starts a fall with
     * signedBytes[9] at -1.
     */
    public byte chooseNextState() {
        setVisible(true);
        
        // Facing is restored from the snapshot, and transform bits 2 mark facing true while 0
        // marks facing false, as in the key handling of syncPosition.
        booleans[0] = lastFacing;
        if(booleans[0]) 
            applyTransformBits(2);
        else
            applyTransformBits(0);

        // x comes from the snapshot first; the camera-based branches below overwrite it.
        posX = savedX;
        // In stateMachine mode 2 == 3, the object is placed on a row 8 units above the view
        // bottom, at the first column from the left camera edge where followJump id 60 sets
        // booleans[2].
        if(GameScene.stateMachine.signedBytes[2] == 3) {
            posY = ((GameScene.viewBottom - 8) << GameScene.zoomShift);
            booleans[2] = false;

            // booleans[2] was just cleared, so this test passes and the scan always runs.
            if(!booleans[2]) {
                posX = GameScene.cameraX - (8 << GameScene.zoomShift);
                // Each pass steps 8 units right and runs id 60; the loop ends only after that call
                // leaves booleans[2] set, so the row must contain such a spot.
                while(!booleans[2]) {
                    posX += (8 << GameScene.zoomShift);
                    followJump(GameScene.extraData, ids, 60, delays, counters, slots);
                }
            } 

            // The object starts 32 units above the found row in state 15.
            posY -= (32 << GameScene.zoomShift);
            return 15;
        } else if(GameScene.stateMachine.signedBytes[0] == 3) {
            // Stops the booleans[5] effect with id ids.length-3 before placement; each place that
            // clears booleans[5] runs that id first.
            if(booleans[5]) {
                followJump(GameScene.extraData, ids, ids.length - 3, delays, counters, slots);
                booleans[5] = false;
            }
            // When the saved x lies within 32 units of the view's left edge, the object starts
            // falling from 32 units below the camera position.
            if(((posX >> GameScene.zoomShift) < GameScene.viewLeft + 32)) {
                posX = GameScene.cameraX;
                posY = GameScene.cameraY + (32 << GameScene.zoomShift);
                signedBytes[9] = -1;
                return 15;
            }
        }
            
        // A snapshot taken in state 13 while stateMachine slot 2 is 1 returns to state 13 at the
        // camera x and the saved y.
        if((lastState == 13) && (GameScene.stateMachine.signedBytes[2] == 1)) {
            posX = GameScene.cameraX;
            posY = savedY;
            return 13;
        } else if(GameScene.stateMachine.signedBytes[2] == 2) {
            posX = GameScene.cameraX;
            posY = GameScene.cameraY + (32 << GameScene.zoomShift);
            signedBytes[9] = -1;
            return 15;
        }
            
        // For states 9 and 10, a snapshot below the view bottom moves the object 64 units up with
        // sub-animation 0; it stays in 9 if the facing-side probe returns 108, and otherwise it
        // rises in 14.
        if((lastState == 9) || (lastState == 10)) {
            if((savedY >> GameScene.zoomShift) > GameScene.viewBottom) {
                applyEventsMode(9, false, new int[]{0}, 2);
                signedBytes[10] = -1;
                posY = savedY - (64 << GameScene.zoomShift);
                if(booleans[0]) {
                    // Probe 260 is used when facing is true and 516 otherwise; moveHorizontal uses
                    // the same pair for negative and positive moves.
                    if(findNearestCollider(260, 0, 0) == 108) 
                        return 9;
                } else {
                    if(findNearestCollider(516, 0, 0) == 108) 
                        return 9;
                }
                signedBytes[9] = 12;
                return 14;
            } else {
                posY = savedY;
                return 9;
            }
        } else if(lastState == 25) {
            // lastState 25 comes only from startFall, which stores the parent's position; the
            // object rises from 32 units above it.
            posY = savedY - (32 << GameScene.zoomShift);
            signedBytes[9] = 12;
            return 14;
        } else if((lastState == 11) || (lastState == 12)) {
            // For states 11 and 12 below the view, y is raised by 80 and then clamped; for
            // example, with viewBottom 200 and a saved y of 300, 220 is still below, so y becomes
            // 120.
            if((savedY >> GameScene.zoomShift) > GameScene.viewBottom) {
                posY = savedY - (80 << GameScene.zoomShift);
                if((posY >> GameScene.zoomShift) > GameScene.viewBottom) 
                    posY = (GameScene.viewBottom - 80) << GameScene.zoomShift;
                signedBytes[9] = 12;
                return 14;
            } else {
                posY = savedY;
                return 11;
            }
        }
        
        // Any other snapshot starts a fall from 32 units above the saved y.
        posY = savedY - (32 << GameScene.zoomShift);
        signedBytes[9] = -1;
        return 15;
    }

    /**
     * Per-frame update: timers, snapshot, scripted input gating, drop and drift handling,
     * key-driven choice of next and dx, then moveHorizontal, special key actions, state change
     * reporting and animation pacing, in that order.
     */
    public void syncPosition() {
        super.syncPosition();
        
        // signedBytes[11] counts down to 0 each frame; onHurt sets it back to 0.
        if(signedBytes[11] > 0) 
            signedBytes[11]--;

        // State 17 returns before the variables[7] countdown, so that timer is not decremented;
        // both entries into 17 set it to 0 first.
        if(signedBytes[2] == 17) 
            return;

        int dx = 0;
        int dy = 0;
        byte next = 0;
        int[] anim = new int[1];
        if(variables[7] > 0) 
            variables[7]--;

        // Once slot 0 is 0, nothing after the timers runs.
        if(signedBytes[0] == 0) 
            return;
        
        // States 14, 15 and 18 are transient, so the snapshot keeps the last settled position, and
        // chooseNextState can undo a fall or a drift.
        if((signedBytes[2] != 14) && (signedBytes[2] != 15) && (signedBytes[2] != 18)) {
            savedX = posX;
            savedY = posY;
            lastState = signedBytes[2];
            lastFacing = booleans[0];
        }
                
        // stateMachine slot 2 values of 110 and above gate input; each case returns early for
        // certain key events, so that frame skips movement, state change and animation.
        if(GameScene.stateMachine.signedBytes[2] >= 110) {
            if(GameScene.stateMachine.signedBytes[2] != 118) {
                // GameScreen.busy is set for every gated value except 118, and the switch has no
                // case for 118.
                GameScreen.busy = true;
            }
            
            switch(GameScene.stateMachine.signedBytes[2]) {
                case 110:
                    // Case 110 sets booleans[1], so direction keys then only aim and count
                    // attackCount instead of moving.
                    booleans[1] = true;
                    if(GameScreen.isKeyJustPressed(262176) || GameScreen.isKeyDoubleTapped(32768) || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(512)) 
                        return;
                    
                    break;
                case 111:
                    // Clears every held key when mask 32768 is held, before the press checks below
                    // run.
                    if(GameScreen.isKeyHeld(32768)) 
                        GameScreen.keysHeld = 0;
                    
                    if(GameScreen.isKeyJustPressed(262176) || GameScreen.isKeyDoubleTapped(32768) || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(512)) 
                        return;
                    
                    break;
                case 112:
                    if(GameScreen.isKeyHeld(32768)) 
                        GameScreen.keysHeld = 0;
                    
                    if(GameScreen.isKeyJustPressed(262176) || GameScreen.isKeyDoubleTapped(32768) || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(512)) 
                        return;
                    
                    break;
                case 113:
                    if(GameScreen.isKeyHeld(32768)) 
                        GameScreen.keysHeld = 0;
                    
                    // Unlike 110 to 112, case 113 does not react to 262176 alone.
                    if(GameScreen.isKeyDoubleTapped(32768) || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(512)) 
                        return; 
                   
                    break;
                case 114:
                    // 28672 is 4096|8192|16384, the three masks checked separately in the key
                    // handling below.
                    if(GameScreen.isKeyHeld(28672)) 
                        GameScreen.keysHeld = 0;
                    
                    if(GameScreen.isKeyJustPressed(262176) || GameScreen.isKeyDoubleTapped(32768) || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(512))
                        return;
                    
                    break;
                case 115:
                    if(GameScreen.isKeyHeld(28672)) 
                        GameScreen.keysHeld = 0;
                    
                    // Returns only for 262176 pressed without 32768 held; pressed together with
                    // 32768, the frame continues.
                    if((GameScreen.isKeyJustPressed(262176)) && (!GameScreen.isKeyHeld(32768)))
                        return;
                    
                    break;
                case 116:
                    if((GameScreen.isKeyJustPressed(262176)) && (!GameScreen.isKeyHeld(32768))) 
                        return;
                    
                    break;
                case 117:
                    // 61440 is 28672|32768, covering all four direction masks used below.
                    if(GameScreen.isKeyHeld(61440)) 
                        GameScreen.keysHeld = 0;
                    
                    // Also returns on key 1024, which would otherwise toggle booleans[1] at the
                    // end of this method.
                    if(GameScreen.isKeyJustPressed(262176) || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(512) || GameScreen.isKeyJustPressed(1024))
                        return;
                    
                    break;
            }
        }        
        
        // The drop test needs the object more than 48 units below the view bottom,
        // GameScene.clampBottom set, and a state other than 18.
        if(((posY >> GameScene.zoomShift) - 48 > GameScene.viewBottom) && (GameScene.clampBottom) && (signedBytes[2] != 18)) {
            // Each drop costs one signedBytes[1] and starts a 60-frame blink.
            signedBytes[1]--;
            variables[7] = 60;
            
            if(signedBytes[1] <= 0) {
                next = onHurt();
                // -1 matches no real state, so the change block below reports next through
                // applyEventsMode even when it equals the old state.
                signedBytes[2] = -1;
            } else {
                next = chooseNextState();
                signedBytes[2] = -1;
            }
        } else if((signedBytes[1] <= 0) || (signedBytes[2] == 18)) {
            // Hidden drift while signedBytes[1] is used up or the state is already 18, until
            // isStopped ends it through onHurt.
            next = 18;
            setVisible(false);
            if(GameScene.stateMachine.signedBytes[0] == 3) {
                // The value is passed as the second translate argument, so the object moves 8
                // units up while sequenceStep is below 5 and 8 units down after that.
                int stepX;
                if(sequenceStep < 5) 
                    stepX = (-8 << GameScene.zoomShift);
                else
                    stepX = (8 << GameScene.zoomShift);
                
                translate(0, stepX);
            } else {
                // At sequenceStep 5 the object moves 8 units down; otherwise it moves 4 units in
                // +x when facing is true, the opposite of the -4 walk that key 8192 gives for that
                // facing.
                if(sequenceStep == 5) {
                    dy = (8 << GameScene.zoomShift);
                } else {
                    if(booleans[0]) {
                        dx = (4 << GameScene.zoomShift);
                    } else {
                        dx = -(4 << GameScene.zoomShift);
                    }
                }

                translate(dx, dy);
                int prevY = posY;
                // Settles the object on ground with trySlide and falls back to resolveCollision
                // only when trySlide fails.
                if(!trySlide(1088, 1, 0, 0)) 
                    resolveCollision(64, 0, 0);
                // A settle that moves y more than 8 units is undone, so the drift does not jump
                // onto distant floors.
                if(Math.abs((posY - prevY) >> GameScene.zoomShift) > 8)
                    posY = prevY;
            }
            
            // The end of the drift goes through onHurt, which re-places the object and returns its
            // state.
            if(isStopped()) 
                next = onHurt();
        }
        
        // The dash moves 6 units against the facing sign each frame and stays in 16 while moving
        // and not redirected to 9 or above; when it ends, the object is shown again.
        if(signedBytes[2] == 16) {
            next = moveHorizontal((booleans[0]) ? -6 : 6);
            if((!isStopped()) && (next < 9)) {
                next = 16;
                followJump(GameScene.extraData, ids, 51, delays, counters, slots);
            } else {
                setVisible(true);
            }
        } else if((next != 16) && (next != 18) && (signedBytes[2] != 18)) { 
            if(GameScreen.isKeyHeld(16384)) {
                // With booleans[1] set, direction keys only aim: the frame is counted and dx stays
                // 0.
                if(booleans[1]) 
                    attackCount++;

                // In 9, 10 and 13 the key only sets the direction index (1 with 4096, 7 with
                // 32768, else 0); anim also depends on facing, and only state 13 also moves 4
                // units.
                if((signedBytes[2] == 9) || (signedBytes[2] == 10) || (signedBytes[2] == 13)) {
                    if(GameScreen.isKeyHeld(4096)) {
                        if(booleans[0]) {
                            anim[0] = 1;
                        } else {
                            anim[0] = 7;
                        }
                        signedBytes[8] = 1;
                    } else if(GameScreen.isKeyHeld(32768)) {
                        if(booleans[0]) {
                            anim[0] = 3;
                        } else {
                            anim[0] = 5;
                        }
                        signedBytes[8] = 7;
                    } else {
                        if(booleans[0]) {
                            anim[0] = 2;
                        } else {
                            anim[0] = 6;
                        }
                        signedBytes[8] = 0;
                    }
                    
                    if(signedBytes[2] == 13) {
                        if(!booleans[1])
                            dx = 4;
                        next = 13;
                    } else {
                        next = 9;
                    }
                } else if((signedBytes[2] == 11) || (signedBytes[2] == 12)) {
                    // In 11 and 12 the key forces facing false; 4096 and 32768 set an aim and keep
                    // state 11.
                    applyTransformBits(0);
                    booleans[0] = false;
                    if(GameScreen.isKeyHeld(4096)) {
                        next = 11;
                        anim[0] = 1;
                        signedBytes[8] = 1;
                    } else if(GameScreen.isKeyHeld(32768)) {
                        next = 11;
                        anim[0] = 3;
                        signedBytes[8] = 7;
                    } else {
                        // When the low byte of typeFlags is 1, the angle from getValue moves
                        // params[0] and params[2] together in steps of 1024 instead of moving the
                        // object.
                        if((typeFlags & 0xFF) == 1) {
                            if(!(GameScreen.isKeyJustPressed(262176))) {
                                short angle = getValue();
                                next = 12;
                                
                                // Inside 36 to 108 the pair shrinks, but only while params[0] is
                                // above 2048; for example 3072 becomes 2048 and then stops.
                                if((angle > 36) && (angle < 108)) {
                                    if(params[0] > 2048) {
                                        params[0] -= 1024;
                                        params[2] -= 1024;
                                    }
                                } else if((angle == 36) || (angle == 108)) {
                                    next = 11;
                                } else {
                                    // Outside that range the pair grows, and passing 22528 starts
                                    // a fall; for example 22528 becomes 23552, which leads to
                                    // startFall and state 15.
                                    params[0] += 1024;
                                    params[2] += 1024;
                                    if(params[0] > 22528) {
                                        next = 15;
                                        signedBytes[9] = -1;
                                        startFall();
                                    }
                                }
                            }     
                        } else if(!booleans[1]) {
                            // Otherwise the object steps 4 units right and probes: 108 from probe
                            // 516 moves it into state 9 offset by variables[5]; another hit from
                            // 2564 aligns it with trySlide and enters 12; no hit makes it fall.
                            translate((4 << GameScene.zoomShift), 0);
                            if(findNearestCollider(516, 0, 0) == 108) {
                                findNearestCollider(1540, 0, 0);
                                translate((variables[5] << GameScene.zoomShift), (4 << GameScene.zoomShift));
                                next = 9;
                            } else if(findNearestCollider(2564, 0, 0) != -1) {
                                findNearestCollider(1092, 0, 0);
                                trySlide(1536, 1, variables[5], -((variables[4] >> GameScene.zoomShift) - 8));
                                followJump(GameScene.extraData, ids, 13, delays, counters, slots);
                                next = 12;
                            } else {
                                next = 15;
                                signedBytes[9] = -1;
                            }
                        }
                        anim[0] = 2;
                        signedBytes[8] = 0;
                    } 
                } else {
                    applyTransformBits(0);
                    // Every other state faces false, walks 4 units right unless booleans[1] is
                    // set, and aims with direction 1, 7 or 0.
                    booleans[0] = false;
                    if(!booleans[1])
                        dx = 4;
                    if(GameScreen.isKeyHeld(4096)) {
                        anim[0] = 1;
                        signedBytes[8] = 1;
                    } else if(GameScreen.isKeyHeld(32768)) {
                        anim[0] = 3;
                        signedBytes[8] = 7;
                    } else {
                        anim[0] = 2;
                        signedBytes[8] = 0;
                    }
                }
            } else if(GameScreen.isKeyHeld(8192)) {
                // Mirror of the 16384 branch: facing true, dx -4, direction 3, 5 or 4, probes 260,
                // 1284 and 2308 with followJump id 12 instead of 516, 1540, 2564 and id 13.
                if(booleans[1]) 
                    attackCount++;

                if((signedBytes[2] == 9) || (signedBytes[2] == 10) || (signedBytes[2] == 13)) {
                    if(GameScreen.isKeyHeld(4096)) {
                        if(booleans[0]) {
                            anim[0] = 7;
                        } else {
                            anim[0] = 1;
                        }
                        signedBytes[8] = 3;
                    } else if(GameScreen.isKeyHeld(32768)) {
                        if(booleans[0]) {
                            anim[0] = 5;
                        } else {
                            anim[0] = 3;
                        }
                        signedBytes[8] = 5;
                    } else {
                        if(booleans[0]) {
                            anim[0] = 6;
                        } else {
                            anim[0] = 2;
                        }
                        signedBytes[8] = 4;
                    }
                    
                    if(signedBytes[2] == 13) {
                        if(!booleans[1])
                            dx = -4;
                        next = 13;
                    } else {
                        next = 9;
                    }
                } else if((signedBytes[2] == 11) || (signedBytes[2] == 12)) {
                    applyTransformBits(2);
                    booleans[0] = true;
                    if(GameScreen.isKeyHeld(4096)) {
                        next = 11;
                        anim[0] = 1;
                        signedBytes[8] = 3;
                    } else if(GameScreen.isKeyHeld(32768)) {
                        next = 11;
                        anim[0] = 3;
                        signedBytes[8] = 5;
                    } else {
                        if((typeFlags & 0xFF) == 1) {
                            if(!(GameScreen.isKeyJustPressed(262176))) {
                                short angle = getValue();
                                next = 12;
                                // In this mirror the angle ranges swap roles: inside 36 to 108 the
                                // pair grows toward the fall threshold, and outside it shrinks.
                                if((angle > 36) && (angle < 108)) {
                                    params[0] += 1024;
                                    params[2] += 1024;
                                    if(params[0] > 22528) {
                                        next = 15;
                                        signedBytes[9] = -1;
                                        startFall();
                                    }
                                } else if((angle == 36) || (angle == 108)) {
                                    next = 11;
                                } else {
                                    if(params[0] > 2048) {
                                        params[0] -= 1024;
                                        params[2] -= 1024;
                                    }
                                }
                            }      
                        } else if(!booleans[1]) {
                            translate(-(4 << GameScene.zoomShift), 0);
                            if(findNearestCollider(260, 0, 0) == 108) {
                                findNearestCollider(1284, 0, 0);
                                translate(-(variables[5] << GameScene.zoomShift), (4 << GameScene.zoomShift));
                                next = 9;
                            } else if(findNearestCollider(2308, 0, 0) != -1) {
                                findNearestCollider(1092, 0, 0);
                                trySlide(1280, 1, -variables[5], -((variables[4] >> GameScene.zoomShift) - 8));
                                followJump(GameScene.extraData, ids, 12, delays, counters, slots);
                                next = 12;
                            } else {
                                next = 15;
                                signedBytes[9] = -1;
                            }
                        } 
                        anim[0] = 2;
                        signedBytes[8] = 4;
                    }
                } else {
                    applyTransformBits(2);
                    booleans[0] = true;
                    if(!booleans[1])
                        dx = -4;
                    if(GameScreen.isKeyHeld(4096)) {
                        anim[0] = 1;
                        signedBytes[8] = 3;
                    } else if(GameScreen.isKeyHeld(32768)) {
                        anim[0] = 3;
                        signedBytes[8] = 5;
                    } else {
                        anim[0] = 2;
                        signedBytes[8] = 4;
                    }
                }
            } else if(GameScreen.isKeyHeld(4096) && (!GameScreen.isKeyHeld(32768))) {
                // Key 4096 without 32768 resets attackCount and aims with direction 2.
                attackCount = 0;
                if((signedBytes[2] == 9) || (signedBytes[2] == 10)) {
                    // In 9 and 10 with booleans[1] set, the object only aims and stays in 9.
                    if(booleans[1]) {
                        anim[0] = 0;
                        signedBytes[8] = 2;
                        next = 9;
                    } else {
                        // Below the top limit, which is the view top plus variables[4], the object
                        // moves 4 units up and probe 68 decides the state; at the limit the state
                        // becomes 10.
                        if(posY > (GameScene.viewTop << GameScene.zoomShift) + variables[4]) {
                            translate(0, -(4 << GameScene.zoomShift));
                            short hit = findNearestCollider(68, 0, 0);
                            if(hit != -1) {
                                // A 108 hit settles sideways by 4 units toward facing and up by
                                // variables[4]; each of the two settles is undone if it shifts y
                                // by more than 4 units, and the state becomes 10.
                                if(hit == 108) {
                                    int prevY = posY;
                                    trySlide(1152, 1, booleans[0] ? 4 : -4, -(variables[4] >> GameScene.zoomShift));
                                    if(Math.abs((posY - prevY) >> GameScene.zoomShift) > 4)
                                        posY = prevY;
                                    resolveCollision(128, booleans[0] ? 4 : -4, -(variables[4] >> GameScene.zoomShift));
                                    if(Math.abs((posY - prevY) >> GameScene.zoomShift) > 4)
                                        posY = prevY;
                                    next = 10;
                                } else {
                                    // Any other hit leaves for state 11 and shifts x by
                                    // variables[5] toward facing.
                                    next = 11;
                                    if(booleans[0]) 
                                        posX += variables[5] << GameScene.zoomShift;
                                    else
                                        posX -= variables[5] << GameScene.zoomShift;
                                }
                            } else {
                                // No hit at all starts the rising arc in state 14.
                                next = 14;
                            }
                        } else {
                            next = 10;
                        }
                    }
                } else {
                    // Other states keep 11 or 13 with aim 2; states not listed leave next at 0 for
                    // moveHorizontal.
                    if((signedBytes[2] == 11) || (signedBytes[2] == 12))
                        next = 11;
                    else if(signedBytes[2] == 13)
                        next = 13;
                    anim[0] = 0;
                    signedBytes[8] = 2;
                } 
            } else {
                // With no direction key, 9 and 10 fall back to state 9 with direction 0 or 4 by
                // facing.
                attackCount = 0;
                anim[0] = 2;
                if((signedBytes[2] == 9) || (signedBytes[2] == 10)) {
                    next = 9;
                    if(booleans[0]) {
                        signedBytes[8] = 0;
                    } else {
                        signedBytes[8] = 4;
                    }
                } else if(signedBytes[2] == 13) {
                    // State 13 keeps its last sub-animation from signedBytes[10].
                    next = 13;
                    anim[0] = signedBytes[10];
                } else if(GameScene.stateMachine.signedBytes[2] != 1) {
                    // Outside stateMachine mode 2 == 1, states 11 and 12 become 11; the others
                    // keep next 0, and the direction follows facing.
                    if((signedBytes[2] == 11) || (signedBytes[2] == 12))
                        next = 11;
                    
                    if(booleans[0]) {
                        signedBytes[8] = 4;
                    } else {
                        signedBytes[8] = 0;
                    }
                }
            }
            
            // States 9, 10, 11, 12 and 14 chosen above are kept; every other next is replaced by
            // the result of moveHorizontal, with dx in unshifted units.
            if((next != 9) && (next != 10) && (next != 14) && (next != 11) && (next != 12)) 
                next = moveHorizontal(dx);
            
            // Key 32768 alone handles moving down: aim in 9 and 10 with booleans[1], stepping off
            // in 9 and 10, aim in 11 to 13, and turning 0 to 2 into 6 to 8.
            if(GameScreen.isKeyHeld(32768) && !(GameScreen.isKeyHeld(8192)) && !(GameScreen.isKeyHeld(16384))) {
                if((signedBytes[2] == 9) || (signedBytes[2] == 10)) {
                    // Directions 5 and 7 are left unchanged here.
                    if((signedBytes[8] == 5) || (signedBytes[8] == 7)) {
                        // nothing
                    } else {
                        if(booleans[1]) {
                            signedBytes[8] = 6;
                            anim[0] = 4;
                            next = 9;
                        } else {
                            // Moves 4 units down and, if probe 1156 hits, tries to land one
                            // variables[5] step toward facing: first with trySlide, then with
                            // resolveCollision, then with followJump id 14.
                            translate(0, 4 << GameScene.zoomShift);
                            if(findNearestCollider(1156, 0, 0) != -1) {
                                if(trySlide(0, 1, booleans[0] ? variables[5] : -variables[5], 0)) {
                                    if(booleans[0])
                                        posX += variables[5] << GameScene.zoomShift;
                                    else
                                        posX -= variables[5] << GameScene.zoomShift;
                                    trySlide(1088, 1, 0, 0);
                                    next = 0;
                                } else if(resolveCollision(0, booleans[0] ? variables[5] : -variables[5], 0) != -1) {
                                    if(booleans[0]) 
                                        posX += variables[5] << GameScene.zoomShift;
                                    else 
                                        posX -= variables[5] << GameScene.zoomShift;
                                    short collision = resolveCollision(64, 0, 0);
                                    
                                    // Landing angles map to slope states: for example, an angle of
                                    // 20 with facing false gives 1, and an angle of 50 with facing
                                    // false gives 2; exact values 0, 36, 72 and 108 give 0.
                                    if(((collision > 0) && (collision < 36)) || ((collision > 72) && (collision < 108))) {
                                        if(booleans[0])
                                            next = 2;
                                        else
                                            next = 1;
                                    } else if(((collision > 36) && (collision < 72)) || ((collision > 108) && (collision < 144))) {
                                        if(booleans[0])
                                            next = 1;
                                        else
                                            next = 2;
                                    } else {
                                        next = 0;
                                    }
                                } else {
                                    // If neither helper found ground, id 14 decides through
                                    // booleans[2]: set means the object lands in 0, and clear
                                    // means it returns to 10.
                                    followJump(GameScene.extraData, ids, 14, delays, counters, slots);
                                    if(booleans[2]) {
                                        if(booleans[0])
                                            posX += variables[5] << GameScene.zoomShift;
                                        else
                                            posX -= variables[5] << GameScene.zoomShift;
                                        next = 0;
                                    } else {
                                        next = 10;
                                    }
                                }
                            } else {
                                // With no hit from probe 1156, the object steps off toward facing
                                // and starts falling in 15, moved down variables[5] units.
                                next = 15;
                                if(booleans[0])
                                    posX += variables[5] << GameScene.zoomShift;
                                else
                                    posX -= variables[5] << GameScene.zoomShift;
                                anim[0] = 4;
                                signedBytes[8] = 6;
                                signedBytes[9] = -1;
                                translate(0, variables[5] << GameScene.zoomShift);
                            }
                        }
                    } 
                } else if((signedBytes[2] == 11) || (signedBytes[2] == 12) || (signedBytes[2] == 13)) {
                    // In 11 to 13 the key only aims down with direction 6 and keeps 13, or else
                    // 11.
                    anim[0] = 4;
                    signedBytes[8] = 6;
                    if(signedBytes[2] == 13) {
                        next = 13;
                    } else {
                        next = 11;
                    }
                } else if(!(booleans[1]) && (next != 14) && (next != 15) && ((next != 0) || (GameScene.stateMachine.signedBytes[2] != 2))) {
                    // Grounded states 0, 1 and 2 become 6, 7 and 8 when booleans[1] is clear;
                    // state 0 is left as it is in stateMachine mode 2 == 2.
                    switch(next) {
                        case 0:
                        case 1:
                        case 2:
                            anim[0] = 0;
                            next += 6;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Otherwise the key only aims down with direction 6 and anim 4.
                    anim[0] = 4;
                    signedBytes[8] = 6;
                }
            }
            
            // Drop action: 262176 pressed with 32768 held, a double tap of 32768, or a press of
            // 128 or 512, none of which act in stateMachine mode 2 == 1.
            if((((GameScreen.isKeyJustPressed(262176)) && (GameScreen.isKeyHeld(32768))) || GameScreen.isKeyDoubleTapped(32768) || GameScreen.isKeyJustPressed(128) || GameScreen.isKeyJustPressed(512)) && (GameScene.stateMachine.signedBytes[2] != 1)) {
                // From 9 or 10 the object steps off toward facing and falls.
                if((next == 9) || (next == 10)) {
                    if(booleans[0])
                        posX += variables[5] << GameScene.zoomShift;
                    else
                        posX -= variables[5] << GameScene.zoomShift;
                    
                    anim[0] = 4;
                    signedBytes[8] = 6;
                    next = 15;
                    signedBytes[9] = -1;
                } else if(next < 14) {
                    // From states below 14, id 14 and two ground checks decide: ground starts the
                    // hidden dash 16, with 128 setting facing true and 512 setting facing false;
                    // no ground starts a fall of variables[5] units.
                    followJump(GameScene.extraData, ids, 14, delays, counters, slots);
                    if(trySlide(0, 1, 0, 8) || (resolveCollision(0, 0, 10) != -1) || booleans[2]) {
                        if(GameScreen.isKeyJustPressed(128)) {
                            booleans[0] = true;
                            applyTransformBits(2);
                        } else if(GameScreen.isKeyJustPressed(512)) {
                            booleans[0] = false;
                            applyTransformBits(0);
                        }
                        
                        next = 16;
                        setVisible(false);
                    } else {
                        // When the low byte of typeFlags is 1, the object first leaves the parent
                        // through startFall.
                        if((typeFlags & 0xFF) == 1) 
                            startFall();
                        next = 15;
                        signedBytes[9] = -1;
                        translate(0, variables[5] << GameScene.zoomShift);
                    }
                }
            } else if(signedBytes[2] < 14) {
                // Key 262176 starts the rise only when y exceeds variables[4] plus 1024 raw units
                // and nothing blocks the space above: 44 units up for 11 and 12, or up by
                // variables[4] on the facing side for 9 and 10.
                if(GameScreen.isKeyJustPressed(262176)) {
                    if((posY > variables[4] + 1024) && 
                        !(((next == 11) || (next == 12)) && (trySlide(0, 1, 0, -44) || (resolveCollision(0, 0, -44) != -1))) && 
                        !(((next == 9) || (next == 10)) && (trySlide(0, 1, booleans[0] ? 4 : -4, -(variables[4] >> GameScene.zoomShift)) || (resolveCollision(0, booleans[0] ? 4 : -4, -(variables[4] >> GameScene.zoomShift)) != -1)))) {
                        // Leaving 9 or 10 first shifts x by variables[5] toward facing and y down
                        // 8 units, before the 8-unit lift applied on entering 14.
                        if((next == 9) || (next == 10)) {
                            if(booleans[0])
                                posX += variables[5] << GameScene.zoomShift;
                            else
                                posX -= variables[5] << GameScene.zoomShift;

                            translate(0, 8 << GameScene.zoomShift);
                        } else if((typeFlags & 0xFF) == 1) { 
                            startFall();
                        } else if(signedBytes[2] == 13) {
                            // Leaving 13 sets typeFlags to -1 and runs id 50.
                            typeFlags = -1;
                            followJump(GameScene.extraData, ids, 50, delays, counters, slots);
                        }
                        next = 14;
                    }
                }
            } else if(signedBytes[2] == 14) {
                // While rising in stateMachine mode 0 == 3, a fresh 262176 press runs id
                // ids.length-4, sets booleans[5] and lifts the speed to at least 8.
                if(GameScene.stateMachine.signedBytes[0] == 3) {
                    if(GameScreen.isKeyJustPressed(262176) && !(booleans[5])) {
                        followJump(GameScene.extraData, ids, ids.length - 4, delays, counters, slots);
                        booleans[5] = true;
                        if(signedBytes[9] < 8) 
                            signedBytes[9] = 8;
                    } else if(GameScreen.isKeyHeld(262176) && booleans[5]) {
                        // Holding 262176 keeps that effect running and limits the fall speed to -2
                        // or slower.
                        followJump(GameScene.extraData, ids, ids.length - 4, delays, counters, slots);
                        if(signedBytes[9] < -2)
                            signedBytes[9] = -2;
                    } else if(booleans[5]) {
                        // Releasing 262176 stops the effect with id ids.length-3 but leaves
                        // booleans[5] set until a state change clears it.
                        followJump(GameScene.extraData, ids, ids.length - 3, delays, counters, slots);
                    }
                }
            } 
        }
        
        if(GameScreen.isKeyJustPressed(1024)) {
            // Key 1024 toggles booleans[1], which switches direction keys between walking and
            // aim-only.
            booleans[1] = !(booleans[1]);
        } 
        if((signedBytes[2] != 18) && (next != 18) && (GameScreen.isKeyJustPressed(2048))) {
            // Key 2048 runs id 56 and key 1 runs id 1, which onHurt also uses; neither acts during
            // the hidden drift.
            followJump(GameScene.extraData, ids, 56, delays, counters, slots);
        } 
        if(GameScreen.isKeyJustPressed(1) && (signedBytes[2] != 18) && (next != 18))  {
            followJump(GameScene.extraData, ids, 1, delays, counters, slots);
        } 
        
        // With booleans[4] set, a ground state below 9 enters 17 at once and skips the normal
        // change block; the blink is cleared, and from the next frame syncPosition stops early.
        if(booleans[4] && (next < 9)) {
            signedBytes[2] = 17;
            variables[7] = 0;
            applyEventsMode(17, false, null, 4);
        } else if(booleans[4] && (GameScene.stateMachine.signedBytes[2] == 1) && (next == 13)) {
            // State 13 with booleans[4] in stateMachine mode 2 == 1 enters 17 facing false and
            // reports mode 19 instead of 17.
            signedBytes[2] = 17;
            variables[7] = 0;
            booleans[0] = false;
            applyTransformBits(0);
            applyEventsMode(19, false, null, 4);
        } else if(signedBytes[2] != next) {
            // Entering 13 derives the sub-animation from the direction with (d + 6) % 8, for
            // example d 2 gives 0 and d 0 gives 6.
            if(next == 13) {
                anim[0] = (byte) ((signedBytes[8] + 6) % 8);
                followJump(GameScene.extraData, ids, 49, delays, counters, slots);
            }
            // Leaving the rise in stateMachine mode 0 == 3 stops the booleans[5] effect.
            if((signedBytes[2] == 14) && (GameScene.stateMachine.signedBytes[0] == 3) && booleans[5]) {
                followJump(GameScene.extraData, ids, ids.length - 3, delays, counters, slots);
                booleans[5] = false;
            }
            // Key state is reset only on entry into 11 or 12 from another state.
            if(((next == 11) || (next == 12)) && (signedBytes[2] != 11) && (signedBytes[2] != 12))
                GameScreen.resetKeyState(GameScreen.fastKeys);
            
            // Setting -1 makes the next sub-animation comparison differ, so it is applied afresh.
            if((signedBytes[2] == 9) || (signedBytes[2] == 10) || (signedBytes[2] == 11) || (signedBytes[2] == 12) || (next == 11) || (next == 12))
                signedBytes[10] = -1;

            // States 10, 12, 16 and 18 are reported with true and no anim; the rest are reported
            // with a sub-animation.
            if((next != 16) && (next != 18) && (next != 10) && (next != 12)) {
                if(next == 14) {
                    // In stateMachine mode 0 == 3 the sub-animation comes from the direction: 0 or
                    // 4 give 2, 1 or 3 give 1, 5 or 7 give 3, 2 gives 0, and 6 gives 4; from 13,
                    // directions 3 to 5 also set transform bits 2.
                    if(GameScene.stateMachine.signedBytes[0] == 3) {
                        if((signedBytes[2] == 13) || (signedBytes[2] == 9) || (signedBytes[2] == 10)) {
                            if((signedBytes[8] == 0) || (signedBytes[8] == 4)) {
                                anim[0] = 2;
                            } else if((signedBytes[8] == 1) || (signedBytes[8] == 3)) {
                                anim[0] = 1;
                            } else if((signedBytes[8] == 7) || (signedBytes[8] == 5)) {
                                anim[0] = 3;
                            } else if(signedBytes[8] == 2) {
                                anim[0] = 0;
                            } else if(signedBytes[8] == 6) 
                                anim[0] = 4;
                            if(signedBytes[2] == 13) {
                                if((signedBytes[8] <= 2) || (signedBytes[8] >= 6))
                                    applyTransformBits(0);
                                else
                                    applyTransformBits(2);
                            }
                        }
                        applyEventsMode(next, false, anim, 2);
                        signedBytes[10] = (byte) anim[0];
                    } else if(GameScene.stateMachine.signedBytes[2] == 2) {
                        applyEventsMode(21, false, null, 4);
                    } else {
                        applyEventsMode(next, false, null, 4);
                    }
                        
                    // Entry into 14 sets speed 12 and lifts 8 units; moveHorizontal then rises 12,
                    // 11 and so on down to 1, up to 78 more units in all, before descending.
                    signedBytes[9] = 12;
                    translate(0, -(8 << GameScene.zoomShift));
                } else if((next == 6) || (next == 7) || (next == 8)) {
                    // States 6 to 8 always reapply their sub-animation, and signedBytes[10] is set
                    // to -1 afterwards.
                    applyEventsMode(next, false, anim, 2);
                    signedBytes[10] = -1;
                } else if(((GameScene.stateMachine.signedBytes[2] == 2) && (next == 0))) {
                    if(GameScene.stateMachine.signedBytes[0] == 3) {
                        if(booleans[5]) {
                            followJump(GameScene.extraData, ids, ids.length - 3, delays, counters, slots);
                            booleans[5] = false;
                        }
                        applyEventsMode(20, false, anim, 2);
                    } else {
                        applyEventsMode(20, false, anim, 5);
                    }
                } else if((anim[0] == signedBytes[10]) && (next != 9) && (signedBytes[2] != 11) && ((GameScene.stateMachine.signedBytes[0] != 3) || (signedBytes[2] != 14) || (next == 14)) && ((signedBytes[2] != 16) || ((GameScene.stateMachine.signedBytes[2] != 0) && (GameScene.stateMachine.signedBytes[2] != 3)))) {
                    applyEventsMode(next, false, anim, 5);
                    
                } else {
                    applyEventsMode(next, false, anim, 2);
                    signedBytes[10] = (byte) anim[0];
                }
            } else {
                applyEventsMode(next, true, null, 4);
            } 
            
            // The new state is stored only after reporting it, so every check above compares
            // against the old state.
            signedBytes[2] = next;
        } else if(((next != 14) || ((next == 14) && (GameScene.stateMachine.signedBytes[0] == 3))) && (next != 6) && (next != 7) && (next != 8) && (anim[0] != signedBytes[10])) {
            if((next == 14) && (GameScene.stateMachine.signedBytes[0] == 3)) {
                if((signedBytes[8] == 0) || (signedBytes[8] == 4)) {
                    anim[0] = 2;
                } else if((signedBytes[8] == 1) || (signedBytes[8] == 3)) {
                    anim[0] = 1;
                } else if((signedBytes[8] == 7) || (signedBytes[8] == 5)) {
                    anim[0] = 3;
                } else if(signedBytes[8] == 2) {
                    anim[0] = 0;
                } else if(signedBytes[8] == 6) {
                    anim[0] = 4;
                }
                if((signedBytes[8] <= 2) || (signedBytes[8] >= 6))
                    applyTransformBits(0);
                else
                    applyTransformBits(2);
            }
            signedBytes[10] = (byte) anim[0];
            createChild(anim[0]);
            updateChildren(true);
        } 
        
        // State 13 keeps facing false and updates baseX to posX each frame.
        if(signedBytes[2] == 13) {
            applyTransformBits(0);
            booleans[0] = false;
            baseX = posX;
        }
        
        // Animation cadence for states below 16 except 10 and 12: playAnimation runs when
        // signedBytes[6] is 0, and child speed is 0 until the count reaches signedBytes[5]; for
        // example, 3 gives play, pause, pause, then speed 256 and restart.
        if((signedBytes[2] < 16 && signedBytes[2] != 18) && (signedBytes[2] != 10) && (signedBytes[2] != 12)) {
            if(signedBytes[6] < signedBytes[5]) {
                if(signedBytes[6] == 1) {
                    setChildSpeed(0);
                }
                
                // A refused playAnimation stops the child and steps the counter back so the next
                // frame tries again at 0.
                if(signedBytes[6] == 0) {
                    if(!playAnimation()) {
                        setChildSpeed(0);
                        signedBytes[6]--;
                    }
                }

                signedBytes[6]++;
            } else {
                // With signedBytes[5] at 0, each frame lands here, so playAnimation is never
                // called.
                setChildSpeed(256);
                signedBytes[6] = 0;
            }
        }
    }
    
    /**
     * Called while the low byte of typeFlags is 1; callers then move to 14 or 15, where
     * syncPosition does not overwrite the snapshot, so the parent's position survives until
     * chooseNextState reads it.
     */
    public void startFall() {
        // remember where the attached object was before detaching from it
        savedX = parent.posX;
        savedY = parent.posY;
        // applyState with the object itself, null and -1 takes it out of the parent-linked mode.
        applyState(this, null, (short) -1);
        // 25 matches no real state code and makes chooseNextState start a rise 32 units above the
        // stored position.
        lastState = 25;
    }

    /**
     * Moves dx units sideways with edge, ledge and wall handling, then resolves vertical motion
     * for the current state and returns the resulting state code; 9 means a ledge was caught, 11 a
     * wall or parent link, 14 and 15 still airborne, and 0 to 5 and 13 grounded.
     */
    public byte moveHorizontal(int dx) {
        int dir = dx;
        // Movement is cancelled within 24 units of either view edge; for example, with viewLeft 0
        // and x at 20, dx -4 becomes 0, but dx 4 is allowed.
        if(((dx < 0) && ((posX >> GameScene.zoomShift) < GameScene.viewLeft + 24)) || ((dx > 0) && ((posX >> GameScene.zoomShift) > GameScene.viewRight - 24)))
            dir = 0;

        int result = -1;
        if(dir != 0) {
            translate((dir << GameScene.zoomShift), 0);
            if(dir > 0) {
                // A 108 from probe 516 with no floor at (-4, -8) catches a ledge in state 9 unless
                // the object is already dashing or in 9 or 10; 14 also moves 8 units further,
                // while ground states and 15 move variables[5].
                if((signedBytes[2] != 16) && (signedBytes[2] != 9) && (signedBytes[2] != 10) && (findNearestCollider(516, 0, 0) == 108) && !trySlide(0, 1, -4, -8) && (resolveCollision(0, -4, -8) == -1)) {
                    findNearestCollider(1540, 0, 0);
                    if((signedBytes[2] >= 9) && (signedBytes[2] != 15)) {
                        if(signedBytes[2] == 14) {
                            posX += 8 << GameScene.zoomShift;
                        }
                    } else {
                        posX += (variables[5] << GameScene.zoomShift);
                    }
                    return 9;
                }
                // Otherwise the object is aligned against a wall by trySlide, an alignment of more
                // than 8 units is undone, and id 13 runs.
                int prevX = posX;
                trySlide(1536, 1, variables[5], -8);
                if(Math.abs((posX - prevX) >> GameScene.zoomShift) > 8)
                    posX = prevX;
                followJump(GameScene.extraData, ids, 13, delays, counters, slots);
            } else {
                if((signedBytes[2] != 16) && (signedBytes[2] != 9) && (signedBytes[2] != 10) && (findNearestCollider(260, 0, 0) == 108) && !trySlide(0, 1, 4, -8) && (resolveCollision(0, 4, -8) == -1)) {
                    findNearestCollider(1284, 0, 0);
                    if((signedBytes[2] >= 9) && (signedBytes[2] != 15)) {
                        if(signedBytes[2] == 14) {
                            posX -= 8 << GameScene.zoomShift;
                        }
                    } else {
                        posX -= (variables[5] << GameScene.zoomShift);
                    }
                    return 9;
                }
                int prevX = posX;
                trySlide(1280, 1, -variables[5], -8);
                if(Math.abs((posX - prevX) >> GameScene.zoomShift) > 8)
                    posX = prevX;
                followJump(GameScene.extraData, ids, 12, delays, counters, slots);
            }
        }
        
        // onGround is tested before the slope step, and the ground-state branch below reads it.
        boolean onGround = trySlide(1088, 1, 0, 0);
        short slopeHit = -1;
        
        // Outside the airborne states and 13, a surface within 4 units below pulls the object onto
        // it, and slopeHit takes its angle.
        if((signedBytes[2] != 14) && (signedBytes[2] != 15) && (signedBytes[2] != 13) && (resolveCollision(0, 0, 4) != -1)) {
            translate(0, (4 << GameScene.zoomShift));
            slopeHit = resolveCollision(64, 0, 0);
        }
        
        if(signedBytes[2] == 14) { 
            // While the speed is positive the object rises by that many units and the speed drops
            // by one; blocked headroom, leaving the view top, or three hits above end the rise by
            // setting -1.
            if(signedBytes[9] > 0) {
                if((trySlide(1152, 1, 0, -8) && trySlide(1152, 1, 0, -16)) || ((posY >> GameScene.zoomShift) < GameScene.viewTop) || ((resolveCollision(0, 0, -20) != -1) && (resolveCollision(0, 0, -28) != -1) && (resolveCollision(0, 0, -48) != -1))) 
                    signedBytes[9] = -1;
                else {
                    translate(0, -signedBytes[9] << GameScene.zoomShift);
                    signedBytes[9]--;
                }
                return 14;
            } else {
                // While descending, floor at 8 or 16 units lands the object in 0; a slope at 8 or
                // 16 lands it with the angle mapped to 1 or 2, or to 13 in stateMachine mode 2 ==
                // 1.
                if(trySlide(0, 1, 0, 8)) {
                    translate(0, 8 << GameScene.zoomShift);
                    trySlide(1088, 1, 0, 0);
                    return 0;
                } else if(trySlide(0, 1, 0, 16)) {
                    translate(0, 16 << GameScene.zoomShift);
                    trySlide(1088, 1, 0, 0);
                    return 0;
                } else {
                    short collision = resolveCollision(64, 0, 8);
                    int step = 8;
                    if(collision == -1) {
                        collision = resolveCollision(64, 0, 16);
                        step = 16;
                    }
                    
                    if(collision != -1) {
                        translate(0, step << GameScene.zoomShift);
                        resolveCollision(64, 0, 0);
                        
                        if(((collision > 0) && (collision < 36)) || ((collision > 72) && (collision < 108))) {
                            if(booleans[0])
                                return 2;
                            else
                                return 1;
                        } else if(((collision > 36) && (collision < 72)) || ((collision > 108) && (collision < 144))) {
                            if(booleans[0])
                                return 1;
                            else
                                return 2;
                        } else if(GameScene.stateMachine.signedBytes[2] == 1) {
                            return 13;
                        } else {
                            return 0;
                        }
                    } else {
                        // In the air, the probe follows the move direction: 2564 for right, 2308
                        // for left and 2116 with no move; a hit catches a wall, moves down
                        // variables[6] and returns 11.
                        short hit;
                        if(dir > 0) {
                            hit = findNearestCollider(2564, 0, 0);
                        } else if(dir < 0) {
                            hit = findNearestCollider(2308, 0, 0);
                        } else {
                            hit = findNearestCollider(2116, 0, 0);
                        }
                        if(hit != -1) {
                            findNearestCollider(1092, 0, 0);
                            posY += variables[6];
                            return 11;
                        } else {
                            // The speed is 0 or less here, so this moves down by its size; a speed
                            // of -3 moves 3 units.
                            translate(0, -signedBytes[9] << GameScene.zoomShift);
                            followJump(GameScene.extraData, ids, 15, delays, counters, slots);
                            // A typeFlags low byte of 1 after id 15 stores variables[0] +
                            // params[4] in params[5] and returns 11.
                            if((typeFlags & 0xFF) == 1) {
                                params[5] = (short) (variables[0] + params[4]);
                                return 11;
                            }
                            followJump(GameScene.extraData, ids, 14, delays, counters, slots);
                            if(booleans[2]) 
                                return 0;
                            
                            // Descent speeds up by one per frame up to 16 units per frame.
                            if(signedBytes[9] > -16) 
                                signedBytes[9]--;
                            return 14;
                        }
                    }
                }
            }
        } else {
            if(signedBytes[2] != 9) {
                // Ground states re-check floor with id 14 and undo a shift of more than 8 units.
                int prevY = posY;
                followJump(GameScene.extraData, ids, 14, delays, counters, slots);
                if(Math.abs((posY - prevY) >> GameScene.zoomShift) > 8)
                    posY = prevY;
                // Flat ground, angle 0 or 72, or booleans[2] gives 13 in stateMachine mode 2 == 1,
                // 3 when moving outside mode 2 == 2, and otherwise 0.
                if(onGround || (slopeHit == 0) || (slopeHit == 72) || booleans[2]) {
                    if(GameScene.stateMachine.signedBytes[2] == 1) {
                        return 13;
                    } else if((dx != 0) && (GameScene.stateMachine.signedBytes[2] != 2))
                        return 3;
                    else
                        return 0;
                } else if(((slopeHit > 0) && (slopeHit < 36)) || ((slopeHit > 72) && (slopeHit < 108))) {
                    if(dx > 0)
                        return 4;
                    else if(dx < 0)
                        return 5;
                    else if(booleans[0])
                        return 2;
                    else 
                        return 1;
                } else if(((slopeHit > 36) && (slopeHit < 72)) || ((slopeHit > 108) && (slopeHit < 144))) {
                    if(dx > 0)
                        return 5;
                    else if(dx < 0)
                        return 4;
                    else if(booleans[0])
                        return 1;
                    else 
                        return 2;
                } else if((signedBytes[2] < 9) || (signedBytes[2] == 16)) {
                    if((dx <= 0) || ((dx > 0) && !trySlide(0, 1, 1, 0))) { 
                        signedBytes[9] = -1;
                        return 15;
                    }
                }
                
                short hit;
                if(dir > 0) {
                    hit = findNearestCollider(2564, 0, 0);
                } else if(dir < 0) {
                    hit = findNearestCollider(2308, 0, 0);
                } else {
                    hit = findNearestCollider(2116, 0, 0);
                }
                
                // In 11 and 12 with no wall ahead, the object falls.
                if(((signedBytes[2] == 11) || (signedBytes[2] == 12)) && (hit == -1)) {
                    signedBytes[9] = -1;
                    return 15;
                }
                
                // States other than 15 end here with 13 in stateMachine mode 2 == 1, and otherwise
                // with 0 at the end.
                if(signedBytes[2] != 15) {
                    if(GameScene.stateMachine.signedBytes[2] == 1)
                        return 13;
                } else {
                    // The fall step is twice the negative speed: -1 gives 2 and -16 gives 32;
                    // steps above 8 first check for a floor 8 units down.
                    int step = -signedBytes[9] << 1;
                    if(step > 8) {
                        if(trySlide(0, 1, 0, 8)) {
                            translate(0, 8 << GameScene.zoomShift);
                            trySlide(1088, 1, 0, 0);
                            return 0;
                        } else {
                            int prevY2 = posY; 
                            if(resolveCollision(0, 0, 8) != -1) {
                                translate(0, 8 << GameScene.zoomShift);
                                resolveCollision(64, 0, 0);
                                // A landing that snaps more than 8 units is undone and replaced by
                                // a sideways resolve against facing, with mask 512 when facing is
                                // true and 256 otherwise.
                                if(Math.abs((posY - prevY2) >> GameScene.zoomShift) > 8) {
                                    posY = prevY2;
                                    if(booleans[0])
                                        resolveCollision(512, -variables[5], 0);
                                    else
                                        resolveCollision(256, variables[5], 0);
                                } else 
                                    return 0;
                            }
                        }
                    }
                    
                    // Moves the full step down, then id 16 and the typeFlags check behave as in
                    // the rising state.
                    translate(0, step << GameScene.zoomShift);
                    followJump(GameScene.extraData, ids, 16, delays, counters, slots);
                    if((typeFlags & 0xFF) == 1) {
                        params[5] = (short) (variables[0] + params[4]);
                        return 11;
                    } 
                    // A landing within 16 units ends the fall in 0; a larger snap is undone with
                    // the same sideways resolve.
                    int prevY2 = posY;
                    if(trySlide(1088, 1, 0, 0) || (resolveCollision(64, 0, 0) != -1)) {
                        if(Math.abs((posY - prevY2) >> GameScene.zoomShift) > 16) {
                            posY = prevY2;
                            if(booleans[0])
                                resolveCollision(512, -variables[5], 0);
                            else
                                resolveCollision(256, variables[5], 0);
                        } else 
                            return 0;
                    }
                        
                    followJump(GameScene.extraData, ids, 14, delays, counters, slots);
                    if(booleans[2]) {
                        return 0;
                    } else if((hit == -1) || (hit == 108) || (findNearestCollider(2116, 0, 0) != -1)) { 
                        // With no wall, a 108 hit or probe 2116 hitting, the fall goes on and
                        // speeds up until the speed reaches -16.
                        if(signedBytes[9] > -16) 
                            signedBytes[9]--;
                        return 15;
                    } else {
                        // Otherwise the step is undone and the object catches the wall in state
                        // 11.
                        translate(0, -step << GameScene.zoomShift);
                        findNearestCollider(1092, 0, 0);
                        return 11;
                    }
                }
            } 
        }
        
        return 0;
    }

    /**
     * Sets the frame for the current state and direction through followJump and returns true, or
     * returns false without doing so, in which case syncPosition retries on the next frame.
     */
    public boolean playAnimation() {
        // Refused while booleans[3] is set, or while fastKeys is on outside the gated stateMachine
        // slot 2 range of 110 and above.
        if(booleans[3] || (GameScreen.fastKeys && (GameScene.stateMachine.signedBytes[2] < 110)))
            return false;
        
        // In stateMachine mode 0 == 3, signedBytes[3] of exactly 3 runs id ids.length-2 and higher
        // values run ids.length-1; playback is refused while stateMachine.pageResume[4] is
        // positive.
        if((GameScene.stateMachine.signedBytes[0] == 3) && (signedBytes[3] >= 3)) {
            if(signedBytes[3] == 3)
                followJump(GameScene.extraData, ids, ids.length - 2, delays, counters, slots);
            else
                followJump(GameScene.extraData, ids, ids.length - 1, delays, counters, slots);

            if(GameScene.stateMachine.pageResume[4] > 0) 
                return false;
        }
        
        // Direction index times 18 gives 0 to 126; collision angles here are compared on a 0 to
        // 144 scale split at 36, 72 and 108.
        variables[2] = (short) (signedBytes[8] * 18);
        if(signedBytes[2] == 6) {
            followJump(GameScene.extraData, ids, 27, delays, counters, slots);
        } else if((signedBytes[2] == 7) || (signedBytes[2] == 8)) {
            followJump(GameScene.extraData, ids, 28, delays, counters, slots);
        } else if((signedBytes[2] == 9) || (signedBytes[2] == 13)) {
            if(GameScene.stateMachine.signedBytes[0] == 3) {
                if(signedBytes[2] == 13) {
                    // In stateMachine mode 0 == 3, variables[9] is -8 for state 13 and 0 for state
                    // 9.
                    variables[9] = -8;
                } else {
                    variables[9] = 0;
                }
            }
            // With facing true the index is mirrored: d 0 to 4 give frames 4 to 0 and d 5 to 7
            // give 7 to 5, so d 0 uses id 33 and d 6 uses id 35; facing false uses 29 + d
            // directly, ids 29 to 36.
            if(booleans[0]) {
                int frame = 4 - signedBytes[8];
                if(signedBytes[8] > 4) 
                    frame = 12 - signedBytes[8];
                followJump(GameScene.extraData, ids, 29 + frame, delays, counters, slots);
            } else {
                followJump(GameScene.extraData, ids, 29 + signedBytes[8], delays, counters, slots);
            }
        } else {
            // Folds eight directions onto frames 0 to 4: d 0 to 2 give 2 to 4, d 3 to 5 give 3 to
            // 1, and d 6 and 7 give 0 and 1; for example, d 4 gives 2, the same frame as d 0.
            int frame = signedBytes[8];
            if(frame < 3)
                frame += 2;
            else if(frame < 6)
                frame = 6 - frame;
            else 
                frame -= 6;
            
            // The base id is 22 when rising, 37 in state 11 and 17 otherwise, each with five
            // frames.
            if(signedBytes[2] == 14) {
                followJump(GameScene.extraData, ids, 22 + frame, delays, counters, slots);
            } else if(signedBytes[2] == 11) {
                followJump(GameScene.extraData, ids, 37 + frame, delays, counters, slots);
            } else {
                followJump(GameScene.extraData, ids, 17 + frame, delays, counters, slots);
            }
        }
        
        return true;
    }

    /**
     * Draws only while slot 0 is positive, and only on even countdown values unless the state is
     * 17; with a countdown of 60 the object is hidden on 59, 57 and so on until it reaches 0.
     */
    public void paint(Graphics graphics) {
        if(((variables[7] % 2 == 0) || (signedBytes[2] == 17)) && (signedBytes[0] > 0))
            super.paint(graphics);
    }
}
