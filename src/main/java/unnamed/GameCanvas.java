/*
 * Runs three separate screens. The first is a paid SMS purchase dialog: startPurchase gets the
 * send target and message text from the SMS SDK and lays out the dialog text through MapData, then
 * update and render drive a three-step state machine (confirm, wait for gameState.result, show the
 * outcome). The second is an ad page of images, each tied to a URL. The third is a ranking screen
 * whose data arrives through the MBox client's notify callback. Purchase progress and the high
 * score live in one record store, as records 1 and 2. The purchase dialog and the ranking screen
 * share the `state` field, so only one of them may run at a time.
 */
package unnamed;

import com.qq.sms.QQSMS;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas implements InfoListener{

    /**
     * True while the purchase dialog is open. While it is false, update and render do nothing and
     * return false, so the caller draws its own screen.
     */
    public boolean active = false;
    /**
     * Record 1 of this store holds the progress bytes. Record 2 holds 16 bytes, whose first four
     * are read as the high score.
     */
    public String recordStoreName = "contraVqqSms";
    public String[] purchaseTexts = new String[]
            {
                "是否开启正版激活，购买后将开启后续所有关卡！！需支付信息费4元，需发送1条短信，4元/条（不含通信费）激活即赠送2500点游戏点数！！",
                "是否购买5000点游戏点数？需支付信息费2元，需发送1条短信，2元/条（不含通信费）",
                "是否开启正版激活，购买后将开启后续所有关卡！！需支付信息费4元，需发送2条短信，2元/条（不含通信费）激活即赠送2500点游戏点数！！"
            };
    // Per option: price, messages required, product code, fee code, whether sent messages are counted and saved
    public byte[][] purchaseTable = new byte[][]
            {
                {4, 1, 1, 1, 1},
                {2, 1, 6, 2, 0},
                {2, 2, 1, 1, 1}
            };
    int screenWidth;
    int screenHeight;
    /**
     * Half the width of two copies of the same glyph, which is the width of one such glyph.
     */
    int halfGlyphWidth;
    int fontHeight;
    /**
     * Advanced once per drawAdPage frame outside the exit prompt, and used to animate the arrows
     * and the blinking label.
     */
    int frameCounter;
    Font font;
    GameState gameState;
    /**
     * Starts at 1 and is replaced by the SDK's value. Mode 0 uses requestSMS and maps option 0 to
     * row 2; mode 1 uses getDoFeeCode.
     */
    int feeMode;
    int selectedOption;
    String smsText;
    String smsDestination;
    /**
     * The dialog has cursorLimit items and cursor is clamped to 0..cursorLimit-1. atLastItem turns
     * true once the cursor has reached the last item, and only then is the confirm key accepted.
     */
    int cursor;
    int cursorLimit;
    boolean atLastItem;
    /**
     * Step of whichever flow is running: purchase (0 confirm, 1 waiting, 2 result) or ranking (0
     * connecting, 1 board, 2 error).
     */
    int state;
    QQSMS smsSdk;
    String feeCodeA;
    String feeCodeB;
    String feeCodeC;
    String channelFirst;
    String channelSecond;
    String interChannel;
    String termId;
    String qqNumber;
    static String gameCenterUrl;
    /**
     * Passed to MapData.buildLine whenever the number lines of the purchase dialog are rebuilt.
     */
    short[] drawFrames = new short[] {-32761, 2, 1, 4};
    public final byte kindZero = 0;
    public final byte kindOne = 1;
    public final byte kindTwo = 2;
    public final byte kindThree = 3;
    boolean bgReady = false;
    int bgWidth;
    int bgHeight;
    int tilesX;
    int tilesY;
    int scrollDx;
    int scrollDy;
    int scrollX = 0;
    int scrollY = 0;
    public Image background;
    public int highScore = 0;
    boolean exitConfirm = false;
    Image[] adImages;
    int adIndex;
    String[] adUrls;
    boolean exitMode = false;
    /**
     * Set only by notify events of type 3.
     */
    public int responseCode = -1;
    MBoxClient mbox;
    String[] responseData;
    /**
     * requestRanking stores its start time here; updateRanking compares the time elapsed with
     * timeoutMillis.
     */
    long requestStartTime;
    long timeoutMillis;
    RankingBoard rankView;

    KMain midlet;
    GameScreen canvas;
    /**
     * One byte per purchaseTable row, counting the messages confirmed as sent. A new store gets
     * three zero bytes.
     */
    byte[] progress;

    /**
     * The constructor reads screen size and font metrics before initConfig, then loads the
     * scrolling background. If that image fails to load, background stays null.
     */
    public GameCanvas(KMain midlet, GameScreen canvas)
    {
        this.midlet = midlet;
        this.canvas = canvas;
        this.screenWidth = canvas.getWidth();
        this.screenHeight = canvas.getHeight();
        this.font = Font.getDefaultFont();
        this.halfGlyphWidth = this.font.stringWidth("回回") >> 1;
        this.fontHeight = this.font.getHeight();
        this.gameState = new GameState();
        // If the SDK constructor throws inside initConfig, this default mode stays in force.
        this.feeMode = 1;
        this.initConfig();

        try
        {
            this.background = Image.createImage("/konami_bg1.png");
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * The SDK calls sit in one try block, so a failure there leaves the later fields null. The
     * record loads run after the try, so progress and high score are read either way.
     */
    private void initConfig()
    {
        try
        {
            // The property is read a second time only when the first read is non-null, so an
            // absent property keeps any earlier gameCenterUrl.
            if (this.midlet.getAppProperty("GameCenterUrl") != null)
            {
                gameCenterUrl = this.midlet.getAppProperty("GameCenterUrl");
            }

            this.smsSdk = new QQSMS(this.midlet);
            this.feeMode = this.smsSdk.getFeeMode();
            this.channelFirst = this.smsSdk.getChannelFirst();
            this.channelSecond = this.smsSdk.getChannelSecond();
            this.interChannel = this.smsSdk.getInterChannel();
            this.termId = this.smsSdk.getTerm();
            this.qqNumber = this.smsSdk.getQQ();
            this.feeCodeA = "133";
            this.feeCodeB = "116";
            this.feeCodeC = "Z600";
        }
        catch (Exception e)
        {
            ;
        }

        this.loadProgress();
        this.loadHighScore();
    }

    /**
     * Owned means that the progress count for the row has reached the row's required message
     * count. Example: row 2 needs 2, so progress 1 gives false and progress 2 gives true.
     */
    public boolean isPurchased(int option)
    {
        // In fee mode 0, option 0 is served by row 2, which takes two 2-unit messages instead of
        // one 4-unit message.
        if (option == 0 && this.feeMode == 0)
        {
            option = 2;
        }

        if (this.progress[option] >= this.purchaseTable[option][1])
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false, and opens nothing, when the option is already owned. Otherwise it stores the
     * row, prepares the SMS and the dialog text, resets the dialog state, and returns true.
     */
    public boolean startPurchase(int option)
    {
        // The remap is done here as well, so that selectedOption and the progress and
        // purchaseTable lookups below all use the row actually billed.
        if (option == 0 && this.feeMode == 0)
        {
            option = 2;
        }

        if (this.isPurchased(option))
        {
            return false;
        }
        else
        {
            this.selectedOption = option;
            String[] codes = null;

            // Mode 0 passes the row's price to the SDK. Mode 1 passes the fee-code column together
            // with feeCodeA parsed as an integer (133). The SDK's array gives the message body at
            // index 0 and the destination at index 1.
            if (this.feeMode == 0)
            {
                codes = this.smsSdk.requestSMS(this.purchaseTable[this.selectedOption][0]);
            }
            else if (this.feeMode == 1)
            {
                codes = this.smsSdk.getDoFeeCode(this.purchaseTable[this.selectedOption][3], Integer.parseInt(this.feeCodeA));
            }

            this.smsDestination = codes[1];

            if (this.feeMode == 0)
            {
                // Joins the SDK prefix, three fixed codes, the channel, terminal and QQ values,
                // the product and fee codes each prefixed with "0", and feeCodeC again, all
                // separated by spaces. For row 2 the two codes are written as "01" and "01".
                this.smsText = (new StringBuffer()).append(codes[0]).append(" ").append(this.feeCodeA).append(" ").append(this.feeCodeB).append(" ").append(this.feeCodeC).append(" ").append(this.channelFirst).append(" ").append(this.channelSecond).append(" ").append(this.interChannel).append(" ").append(this.termId).append(" ").append(this.qqNumber).append(" 0").append(this.purchaseTable[this.selectedOption][2]).append(" 0").append(this.purchaseTable[this.selectedOption][3]).append(" ").append(this.feeCodeC).toString();
            }
            else if (this.feeMode == 1)
            {
                this.smsText = codes[0];
            }

            if (this.purchaseTable[this.selectedOption][1] > 1)
            {
                MapData.writeIntLine(120, this.progress[this.selectedOption], 16, new short[] {1}, kindZero);
                MapData.writeIntLine(121, this.purchaseTable[this.selectedOption][1] - this.progress[this.selectedOption], 16, new short[] {1}, kindZero);
                MapData.buildLine(120, 120, 1, this.drawFrames, kindZero, 4);
                MapData.buildLine(121, 121, 1, this.drawFrames, kindZero, 4);
                MapData.buildLine(77, 122, 2, (short[])null, kindZero, kindZero);
            }

            if (this.selectedOption == 1)
            {
                MapData.refreshLayer(12, 76, 226, 114, false);
            }
            else
            {
                MapData.writeIntLine(118, this.purchaseTable[this.selectedOption][0], 16, new short[] {1}, kindZero);
                MapData.writeIntLine(119, this.purchaseTable[this.selectedOption][1], 16, new short[] {1}, kindZero);
                MapData.buildLine(118, 118, 1, this.drawFrames, kindZero, 4);
                MapData.buildLine(119, 119, 1, this.drawFrames, kindZero, 4);
                MapData.refreshLayer(12, 75, 226, this.purchaseTable[this.selectedOption][1] > 1 ? 132 : 114, false);
            }

            // Clears the last send outcome, so that step 1 of advanceState waits for the result of
            // this purchase and not an older one.
            this.gameState.result = 0;
            this.cursor = 0;
            // With a limit of 1 the only item is index 0, so drawState sets atLastItem on the
            // first frame it draws.
            this.cursorLimit = 1;
            this.atLastItem = false;
            this.state = 0;
            this.active = true;
            return this.active;
        }
    }

    /**
     * Maps an abstract key index to a key mask and reports whether that key was just released; any
     * other index gives false. advanceState uses 2 and 3 to move the cursor, 1 to confirm and 0 to
     * cancel.
     */
    private boolean hasKeyBit(byte key)
    {
        switch (key)
        {
            case 0:
                if (GameScreen.isKeyJustReleased(131072))
                {
                    return true;
                }
                break;

            case 1:
                if (GameScreen.isKeyJustReleased(65536))
                {
                    return true;
                }
                break;

            case 2:
                if (GameScreen.isKeyJustReleased(4096))
                {
                    return true;
                }
                break;

            case 3:
                if (GameScreen.isKeyJustReleased(32768))
                {
                    return true;
                }
        }

        return false;
    }

    /**
     * advanceState returns 1 on success, which just closes the dialog, and 0 on cancel or failure,
     * which also returns to the menu. Any other value keeps the dialog open. The method returns
     * true while the dialog consumes the frame.
     */
    public boolean update()
    {
        if (this.active)
        {
            int result = this.advanceState();

            if (result == 1)
            {
                this.deactivate();
            }
            else if (result == 0)
            {
                this.returnToMenu(this.selectedOption);
                this.deactivate();
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean render(Graphics g)
    {
        if (this.active)
        {
            this.drawState(g);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Rows 0 and 2 clear the finished flag, restart the sounds, set signedBytes[45] to 1 and add
     * 2500 to intValues[3]. Row 1 only adds 5000. Both paths then call followJump with 1.
     */
    private void grantReward(int option)
    {
        switch (option)
        {
            case 0:
            case 2:
                GameScene.stateMachine.finished = false;
                SoundManager.restartAll();
                GameScene.stateMachine.signedBytes[45] = 1;
                GameScene.stateMachine.intValues[3] += 2500;
                GameScene.stateMachine.followJump(GameScene.extraData, GameScene.stateMachine.ids, 1, GameScene.stateMachine.delays, GameScene.stateMachine.counters, GameScene.stateMachine.slots);
                break;

            case 1:
                GameScene.stateMachine.intValues[3] += 5000;
                GameScene.stateMachine.followJump(GameScene.extraData, GameScene.stateMachine.ids, 1, GameScene.stateMachine.delays, GameScene.stateMachine.counters, GameScene.stateMachine.slots);
        }
    }

    /**
     * Only rows 0 and 2 change screens; they set currentScreen to 5 before switching to screen 3.
     * The fall-through into case 1 has no effect because that case is empty.
     */
    private void returnToMenu(int option)
    {
        switch (option)
        {
            case 0:
            case 2:
                GameScene.stateMachine.finished = false;
                GameScreen.instance.currentScreen = 5;
                GameScreen.instance.setScreen(3);

            case 1:
            default:
        }
    }

    private void deactivate()
    {
        this.active = false;
    }

    /**
     * Returns 0 for cancel or failure, 1 for success, and 7 to stay on the current step.
     */
    private int advanceState()
    {
        switch (this.state)
        {
            case 0:
                if (this.hasKeyBit((byte)2))
                {
                    --this.cursor;
                    // Clamping keeps the cursor in 0..cursorLimit-1, so repeated presses at either
                    // end change nothing.
                    this.cursor = this.cursor < 0 ? 0 : this.cursor;
                }

                if (this.hasKeyBit((byte)3))
                {
                    ++this.cursor;
                    this.cursor = this.cursor > this.cursorLimit - 1 ? this.cursorLimit - 1 : this.cursor;
                }

                // The confirm key is honoured only after drawState has set atLastItem and while
                // gameState is not busy, so extra presses during a pending send are ignored. If
                // sendSms throws, the dialog ends as a cancel.
                if (this.hasKeyBit((byte)1) && this.atLastItem && !this.gameState.busy)
                {
                    try
                    {
                        this.gameState.sendSms(this.smsText, 1, this.smsDestination);
                        ++this.state;
                    }
                    catch (Exception e)
                    {
                        return 0;
                    }
                }

                // The cancel key is checked even on a frame where a send was just started;
                // pressing both in one frame closes the dialog with result 0.
                if (this.hasKeyBit((byte)0))
                {
                    return 0;
                }
                break;

            // Waits until gameState.result is no longer 0. A result of 1 counts as success; any
            // other non-zero value moves to step 2, which shows the failure picture.
            case 1:
                if (this.gameState.result != 0)
                {
                    ++this.state;

                    if (this.gameState.result == 1)
                    {
                        // Column 4 says whether sends are counted. Counted progress is saved after
                        // every success. If more messages are needed, the dialog goes back to step
                        // 0; for row 2, the first success gives progress 1 of 2 and returns to
                        // confirm, and the second stays on step 2.
                        if (this.purchaseTable[this.selectedOption][4] == 1)
                        {
                            ++this.progress[this.selectedOption];

                            if (this.progress[this.selectedOption] < this.purchaseTable[this.selectedOption][1])
                            {
                                this.state = 0;
                            }

                            this.saveProgress();
                        }

                        // Single-message rows are rewarded on each success. Row 1 does not count
                        // sends, so its progress stays 0 and isPurchased never blocks buying it
                        // again.
                        if (this.progress[this.selectedOption] >= this.purchaseTable[this.selectedOption][1] || this.purchaseTable[this.selectedOption][1] == 1)
                        {
                            this.grantReward(this.selectedOption);
                        }

                        // Rebuilds the sent and remaining counts with the new progress before the
                        // next confirm screen is drawn.
                        if (this.purchaseTable[this.selectedOption][1] > 1)
                        {
                            MapData.writeIntLine(120, this.progress[this.selectedOption], 16, new short[] {1}, kindZero);
                            MapData.writeIntLine(121, this.purchaseTable[this.selectedOption][1] - this.progress[this.selectedOption], 16, new short[] {1}, kindZero);
                            MapData.buildLine(120, 120, 1, this.drawFrames, kindZero, 4);
                            MapData.buildLine(121, 121, 1, this.drawFrames, kindZero, 4);
                            MapData.buildLine(77, 122, 2, (short[])null, kindZero, kindZero);
                            MapData.refreshLayer(12, 75, 226, this.purchaseTable[this.selectedOption][1] > 1 ? 132 : 114, true);
                        }
                    }
                }

                break;

            // On step 2, the confirm key closes the dialog: result 1 maps to success, and anything
            // else maps to 0, which also triggers returnToMenu.
            case 2:
                if (this.hasKeyBit((byte)1))
                {
                    if (this.gameState.result == 1)
                    {
                        return 1;
                    }

                    return 0;
                }
        }

        // The character '\007' widens to the int 7, which is neither 0 nor 1, so update keeps the
        // dialog open.
        return '\007';
    }

    /**
     * The scrolling background is drawn behind every step, so it moves on while the dialog waits.
     */
    private void drawState(Graphics g)
    {
        this.drawBackground(g);

        switch (this.state)
        {
            case 0:
                // Centres layer 12 horizontally on the assumption that it is 226 pixels wide, with
                // its top at y 60.
                MapData.paintLayer(g, 12, (this.screenWidth - 226) / 2, 60, 0);

                // atLastItem is set during drawing and is reset only by startPurchase, so confirm
                // becomes possible from the frame after the first draw.
                if (this.cursor == this.cursorLimit - 1)
                {
                    this.atLastItem = true;
                }

                g.setColor(255, 255, 255);

                if (this.atLastItem)
                {
                    this.canvas.drawSoftKey(g, 1);
                }

                this.canvas.drawSoftKey(g, 2);
                break;

            case 1:
                // In MIDP, anchor 1|32 is HCENTER|BOTTOM, so the picture cut from the sheet sits
                // horizontally centred with its bottom edge at mid-screen.
                g.drawRegion(this.canvas.fontSheet, 142, 115, 69, 21, 0, this.screenWidth >> 1, this.screenHeight >> 1, 1 | 32);
                break;

            case 2:
                // Both outcome pictures have the same size; success takes the region at y 115 and
                // failure the region at y 94.
                if (this.gameState.result == 1)
                {
                    g.drawRegion(this.canvas.fontSheet, 59, 115, 81, 21, 0, this.screenWidth >> 1, this.screenHeight >> 1, 1 | 32);
                }
                else
                {
                    g.drawRegion(this.canvas.fontSheet, 59, 94, 81, 21, 0, this.screenWidth >> 1, this.screenHeight >> 1, 1 | 32);
                }

                this.canvas.drawSoftKey(g, 1);
        }
    }

    /**
     * Any exception from platformRequest is printed and dropped, so the caller goes on as if the
     * request had been made.
     */
    public void openUrl(String url)
    {
        try
        {
            this.midlet.platformRequest(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The tile counts are computed once, by ceiling division: a 240-pixel screen with a 100-pixel
     * image gives 240/100 + 1 = 3.
     */
    public void drawBackground(Graphics g)
    {
        if (!this.bgReady)
        {
            this.bgWidth = this.background.getWidth();
            this.bgHeight = this.background.getHeight();
            this.tilesX = this.screenWidth % this.bgWidth > 0 ? this.screenWidth / this.bgWidth + 1 : this.screenWidth / this.bgWidth;
            this.tilesY = this.screenHeight % this.bgHeight > 0 ? this.screenHeight / this.bgHeight + 1 : this.screenHeight / this.bgHeight;
            this.bgReady = true;
        }

        this.scrollDx = -2;
        this.scrollDy = 1;
        // Java's % keeps the sign, so scrollX stays in (-bgWidth, 0] and scrollY in [0, bgHeight).
        // With bgWidth 100, scrollX goes -2, -4, ... -98, then -100 % 100 = 0.
        this.scrollX = (this.scrollX + this.scrollDx) % this.bgWidth;
        this.scrollY = (this.scrollY + this.scrollDy) % this.bgHeight;

        // Starting at -1 and ending at tilesX inclusive adds one tile on each side, so the shifted
        // grid leaves no gap at any offset. Anchor 20 is TOP|LEFT.
        for (int col = -1; col <= this.tilesX; ++col)
        {
            for (int row = -1; row <= this.tilesY; ++row)
            {
                g.drawImage(this.background, this.scrollX + col * this.bgWidth, this.scrollY + row * this.bgHeight, 20);
            }
        }
    }

    /**
     * Opens the store without creating it and overwrites record 1 with the whole progress array.
     * Errors are only printed, so an unsaved count is lost on restart.
     */
    private void saveProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, false);
            store.setRecord(1, this.progress, kindZero, this.progress.length);
            store.closeRecordStore();
            Object closed = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates the store if it is missing. RMS record IDs start at 1, so adding the 3-byte progress
     * record first and then a 16-byte zero record gives them IDs 1 and 2, which is what
     * saveProgress and loadHighScore read. An existing store supplies progress from record 1
     * instead. If this fails, progress stays null.
     */
    private void loadProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);

            if (store.getNumRecords() == 0)
            {
                this.progress = new byte[3];
                store.addRecord(this.progress, kindZero, this.progress.length);
                store.addRecord(new byte[16], kindZero, 16);
                store.closeRecordStore();
                Object closed = null;
            }
            else
            {
                this.progress = store.getRecord(1);
                store.closeRecordStore();
                Object closed = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first four bytes of record 2 as a big-endian int. A new store's zero bytes give 0,
     * and any failure leaves highScore as it was. Closing both resources is attempted in one
     * guarded block.
     */
    public void loadHighScore()
    {
        RecordStore store = null;
        DataInputStream stream = null;

        try
        {
            store = RecordStore.openRecordStore(this.recordStoreName, false);
            byte[] record = store.getRecord(2);
            stream = new DataInputStream(new ByteArrayInputStream(record));
            this.highScore = stream.readInt();
        }
        catch (Exception e)
        {
            ;
        }
        finally
        {
            try
            {
                store.closeRecordStore();
                stream.close();
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    /**
     * The point of the triangle faces right for direction 0, up for 1, left for 2 and down for 3.
     * Any other value draws nothing.
     */
    public void drawTriangle(Graphics g, int x, int y, int width, int height, int direction)
    {
        if (direction == 0)
        {
            g.fillTriangle(x + width, y + height / 2, x, y, x, y + height);
        }
        else if (direction == 1)
        {
            g.fillTriangle(x + width / 2, y, x, y + height, x + width, y + height);
        }
        else if (direction == 2)
        {
            g.fillTriangle(x, y + height / 2, x + width, y, x + width, y + height);
        }
        else if (direction == 3)
        {
            g.fillTriangle(x + width / 2, y + height, x, y, x + width, y);
        }
    }

    /**
     * Each image from /tj0.png to /tj3.png is loaded on its own, so a missing one just leaves a
     * null slot, which drawAdPage skips. Image i is paired with the property Tj(i+1)Url.
     */
    public void loadAdImages()
    {
        try
        {
            this.adImages = new Image[4];

            for (int i = 0; i < this.adImages.length; ++i)
            {
                try
                {
                    this.adImages[i] = Image.createImage((new StringBuffer()).append("/tj").append(i).append(".png").toString());
                }
                catch (Exception e)
                {
                    ;
                }
            }

            this.adUrls = new String[4];

            for (int i = 0; i < this.adUrls.length; ++i)
            {
                this.adUrls[i] = this.midlet.getAppProperty((new StringBuffer()).append("Tj").append(i + 1).append("Url").toString());
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * In the exit prompt, one key opens the current ad's URL and requests exit, and the other
     * dismisses the prompt. Otherwise, two keys step adIndex within 0..length-1, one key opens the
     * prompt, and the other leaves the page, exiting when exitMode is set and going to screen 2
     * otherwise.
     */
    public void handleAdInput()
    {
        if (this.exitConfirm)
        {
            if (GameScreen.isKeyJustPressed(65536))
            {
                this.openUrl(this.adUrls[this.adIndex]);
                this.canvas.requestExit();
                this.exitConfirm = false;
            }
            else if (GameScreen.isKeyJustPressed(131072))
            {
                this.exitConfirm = false;
            }
        }
        else
        {
            if (GameScreen.isKeyJustPressed(8192) && this.adIndex > 0)
            {
                --this.adIndex;
            }

            if (GameScreen.isKeyJustPressed(16384) && this.adIndex < this.adImages.length - 1)
            {
                ++this.adIndex;
            }

            if (GameScreen.isKeyJustPressed(65536))
            {
                this.exitConfirm = true;
            }
            else if (GameScreen.isKeyJustPressed(131072))
            {
                if (this.exitMode)
                {
                    this.canvas.requestExit();
                }
                else
                {
                    this.canvas.setScreen(2);
                }
            }
        }
    }

    public void drawAdPage(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        if (this.exitConfirm)
        {
            g.setColor(16777215);
            g.drawString("确定访问网络", this.screenWidth / 2, this.screenHeight / 2 - 20, 33);
            g.drawString("并退出游戏吗?", this.screenWidth / 2, this.screenHeight / 2, 33);
            g.drawString("确定", 0, this.screenHeight, 36);
            g.drawString("返回", this.screenWidth, this.screenHeight, 40);
        }
        else
        {
            // The counter stops while the exit prompt is open, so the animation resumes where it
            // paused.
            ++this.frameCounter;

            if (this.adImages[this.adIndex] != null)
            {
                g.drawImage(this.adImages[this.adIndex], this.screenWidth / 2, this.screenHeight / 2, 3);
            }

            // frameCounter % 10 runs from 0 to 9, so the grey level falls from 255 to 25 and then
            // jumps back. At count 3 it is 255*7/10 = 178.
            int shade = 255 * (10 - this.frameCounter % 10) / 10;
            g.setColor(shade << 16 | shade << 8 | shade);

            if (this.adIndex > 0)
            {
                // Each arrow is drawn twice, 12 pixels apart, and shifts one pixel outward per
                // frame in step with the fade. The left arrows appear only when there is a
                // previous image, and the right arrows only when there is a next one.
                this.drawTriangle(g, 10 - this.frameCounter % 10, 100, 12, 13, 2);
                this.drawTriangle(g, 22 - this.frameCounter % 10, 100, 12, 13, 2);
            }

            if (this.adIndex < this.adImages.length - 1)
            {
                this.drawTriangle(g, this.screenWidth - (22 - this.frameCounter % 10), 100, 12, 13, 0);
                this.drawTriangle(g, this.screenWidth - (34 - this.frameCounter % 10), 100, 12, 13, 0);
            }

            g.setColor(16777215);

            if (this.exitMode)
            {
                g.drawString("退出", this.screenWidth - 2, this.screenHeight - 2, 40);
            }
            else
            {
                g.drawString("返回", this.screenWidth - 2, this.screenHeight - 2, 40);
            }

            // frameCounter / 3 % 2 switches the label colour every three frames, between red and
            // green.
            if (this.frameCounter / 3 % 2 == 0)
            {
                g.setColor(16711680);
            }
            else
            {
                g.setColor(65280);
            }

            g.drawString("免费下载", 2, this.screenHeight - this.fontHeight - 2, 0);
        }
    }

    /**
     * Type 3 stores the code both as responseCode and in responseData. Every other type except -1
     * with non-null info fills responseData only. Index 0 holds the code as a decimal string,
     * which updateRanking compares with "0".
     */
    public void notify(int type, ResponseInfo info)
    {
        if (type == 3)
        {
            this.responseCode = info.getCode();
            this.responseData = new String[2];
            this.responseData[0] = (new StringBuffer()).append("").append(info.getCode()).toString();
            this.responseData[1] = info.getMessage();
        }
        else
        {
            try
            {
                if (type != -1 && info != null)
                {
                    this.responseData = new String[2];
                    this.responseData[0] = (new StringBuffer()).append("").append(info.getCode()).toString();
                    this.responseData[1] = info.getMessage();
                }
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    /**
     * Registers this object as the listener, so ranking data arrives through notify. This must be
     * called before startMBox or requestRanking.
     */
    public void createMBox()
    {
        this.mbox = new MBoxClient(this.midlet, this.midlet.display, this.canvas, this, this.screenWidth, this.screenHeight, -6, -7, 16, 133, "");
    }

    public void startMBox()
    {
        this.mbox.startMBox(1, 10);
    }

    /**
     * Resets the shared state to 0, so it must not run while the purchase dialog is open. Clearing
     * responseData keeps an older response from ending the wait. If requestData throws, the screen
     * waits out the 15-second timeout and then shows the error step.
     */
    public void requestRanking()
    {
        this.state = 0;
        this.timeoutMillis = 15000L;
        this.responseData = null;

        try
        {
        	this.mbox.requestData(2005);
        }
        catch (Exception e)
        {
        	System.out.println("mBox request data err!!!!");
        }

        this.requestStartTime = System.currentTimeMillis();
    }

    /**
     * Clears the board so its memory can be reclaimed by the garbage collection requested
     * afterwards.
     */
    public void releaseRankView()
    {
        if (this.rankView != null)
        {
            this.rankView.clear();
            this.rankView = null;
        }

        System.gc();
    }

    /**
     * Step 0 polls the data that notify fills in. Code "0" builds the board from the message, any
     * other non-empty code except "-1" goes to the error step, and "-1" or "" keeps waiting.
     */
    public void updateRanking()
    {
        switch (this.state)
        {
            case 0:
                try
                {
                    if (this.responseData != null && this.responseData[1] != null)
                    {
                        if (this.responseData[0].equals("0"))
                        {
                            this.state = 1;
                            this.rankView = new RankingBoard(this, this.responseData[1]);
                        }
                        else if (!this.responseData[0].equals("-1") && !this.responseData[0].equals(""))
                        {
                            this.state = 2;
                        }
                    }
                }
                catch (Exception e)
                {
                    ;
                }

                // This check runs after the response check in the same call, so a response read
                // once the 15 seconds have passed still ends on the error step.
                if (System.currentTimeMillis() - this.requestStartTime > this.timeoutMillis)
                {
                    this.state = 2;
                }

                break;

            // On both the board and the error step, one key reopens the MBox with 12, and the
            // other frees the board and goes back to the screen recorded in previousScreen.
            case 1:
            case 2:
                if (GameScreen.isKeyJustReleased(65536))
                {
                	this.mbox.startMBox(1, 12);
                }

                if (GameScreen.isKeyJustReleased(131072))
                {
                    this.releaseRankView();
                    GameScreen.instance.setScreen(GameScreen.instance.previousScreen);
                }
        }
    }

    /**
     * Step 0 shows a connecting message, step 1 the board with its title and soft-key labels, and
     * step 2 a reconnect prompt. Anchor 17 is HCENTER|TOP, and the right label is placed by
     * measuring its own width.
     */
    public void drawRanking(Graphics g)
    {
        switch (this.state)
        {
            case 0:
                g.setColor(16777215);
                g.drawString("连接中...", this.screenWidth / 2, this.screenHeight / 2 - this.fontHeight, 17);
                break;

            case 1:
                this.rankView.paint(g);
                g.setColor(16777215);
                g.drawString("排行榜", this.screenWidth / 2, 2, 17);
                g.setColor(16777215);
                g.drawString("更多挑战", 2, this.screenHeight - this.fontHeight - 2, 0);
                g.drawString("返回", this.screenWidth - this.font.stringWidth("返回") - 2, this.screenHeight - this.fontHeight - 2, 0);
                break;

            case 2:
                g.setColor(16777215);
                g.drawString("排行榜", this.screenWidth / 2, 2, 17);
                g.drawString("请返回重新连接", this.screenWidth / 2, this.screenHeight / 2 - this.fontHeight, 17);
                g.setColor(16777215);
                g.drawString("更多挑战", 2, this.screenHeight - this.fontHeight - 2, 0);
                g.drawString("返回", this.screenWidth - this.font.stringWidth("返回") - 2, this.screenHeight - this.fontHeight - 2, 0);
        }
    }
}
