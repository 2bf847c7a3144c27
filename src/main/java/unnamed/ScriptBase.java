/*
 * Moves a point along one of several parametric paths read from GameScene's transition tables,
 * relative to a fixed base or a parent Sprite. applyState loads a path's type, flags and
 * parameters for a table index and resets the tick, and computePosition advances the tick once per
 * call and writes the result to the shared static outputX and outputY. The setters change a path
 * while it runs: flags for mirroring and clamping, a single parameter, the base offset, the parent
 * or a frozen bit. Angles run in 144 steps per turn, and the sine and cosine scale 1024 to 1.0, so
 * products are shifted right by 10.
 */
package unnamed;

public abstract class ScriptBase
{
  /**
   * Low byte is the path type; bit 0x100 picks the oscillating axis for type 3, 0x200 and 0x400
   * mirror X and Y, 0x800 and 0x1000 clamp them, 0x8000 freezes; -1 means no path.
   */
  short typeFlags;
  short[] params;
  Sprite parent;
  /**
   * Relative to parent when parent is set, otherwise absolute.
   */
  int baseX;
  int baseY;
  int tick;
  /**
   * Shared by every instance, so read them straight after computePosition, before another instance
   * overwrites them.
   */
  public static int outputX;
  public static int outputY;
  /**
   * The last index applied, so re-applying the same index keeps the running path and its tick.
   */
  short resetIndex;
  
  public ScriptBase()
  {
    this.typeFlags = -1;
    this.resetIndex = -1;
  }
  
  public void applyState(Sprite target, short[] children, short index)
  {
    // Skipping here stops a repeated request from restarting the path at tick 0.
    if (this.resetIndex == index) return;
    int pos;
    if (index == -1)
    {
      this.typeFlags = -1;
      pos = -1;
    }
    else
    {
      // transitionA maps an index to an unsigned start offset in transitionB, where the record
      // begins with the flags word.
      pos = GameScene.transitionA[index] & 0xFFFF;
      this.typeFlags = GameScene.transitionB[(pos++)];
    }
    this.tick = 0;
    int type = this.typeFlags & 0xFF;
    if (this.typeFlags == -1)
    {
      this.parent = null;
      this.baseX = 0;
      this.baseY = 0;
      this.params = null;
      this.resetIndex = -1;
      return;
    }
    // Type 7 records carry no parent id or offset, so base and parent keep their previous values.
    if (type != 7)
    {
      this.parent = ((Sprite)target.findTarget(children, GameScene.transitionB[(pos++)]));
      this.baseX = (GameScene.transitionB[(pos++)] + target.posX);
      this.baseY = (GameScene.transitionB[(pos++)] + target.posY);
      // The record offset is added to the target's position, then made relative to the parent;
      // with no parent, or the parent being the target itself, the base stays absolute.
      if ((this.parent == null) || (this.parent == target))
      {
        this.parent = null;
      }
      else
      {
        this.baseX -= this.parent.posX;
        this.baseY -= this.parent.posY;
      }
    }
    this.resetIndex = index;
    switch (type)
    {
    case 0: 
      this.params = new short[2];
      break;
    case 1: 
      this.params = new short[7];
      break;
    case 2: 
      this.params = new short[3];
      break;
    case 3: 
      this.params = new short[7];
      break;
    case 4: 
      this.params = new short[4];
      break;
    case 5: 
      this.params = new short[6];
      break;
    case 6: 
      this.params = new short[6];
      break;
    case 7: 
      // Type 7 stores a pair count, so 3 pairs read 6 values.
      this.params = new short[(GameScene.transitionB[(pos++)] & 0xFFFF) << 1];
    }
    for (int i = 0; i < this.params.length; i++) {
      this.params[i] = GameScene.transitionB[(pos++)];
    }
  }
  
  public void setParam(int type, int slot, short value)
  {
    // A write for a different type than the loaded one is ignored.
    if (type != (this.typeFlags & 0xFF)) {
      return;
    }
    switch (type)
    {
    case 1: 
      if (slot == 4)
      {
        // Before the rate slot changes, rate times tick is folded into the phase and wrapped into
        // 0..143; for example rate 3, tick 10 and phase 5 give 35, and -10 becomes 134.
        this.params[5] = ((short)((this.params[4] * this.tick + this.params[5]) % 144));
        if (this.params[5] < 0) {
          this.params[5] = ((short)(144 - -this.params[5]));
        }
      }
      break;
    case 3: 
      if (slot == 4)
      {
        this.params[5] = ((short)((this.params[4] * this.tick + this.params[5]) % 144));
        if (this.params[5] < 0) {
          this.params[5] = ((short)(144 - -this.params[5]));
        }
        // Type 3's angle is quadratic in tick, so its constant term also takes the phase times
        // tick, using the phase just folded.
        this.params[6] = ((short)((this.params[6] + this.params[5] * this.tick) % 144));
        if (this.params[6] < 0) {
          this.params[6] = ((short)(144 - -this.params[6]));
        }
      }
      break;
    case 5: 
      if (slot == 2)
      {
        this.params[3] = ((short)((this.params[2] * this.tick + this.params[3]) % 144));
        if (this.params[3] < 0) {
          this.params[3] = ((short)(144 - -this.params[3]));
        }
      }
      if (slot == 4)
      {
        this.params[5] = ((short)((this.params[4] * this.tick + this.params[5]) % 144));
        if (this.params[5] < 0) {
          this.params[5] = ((short)(144 - -this.params[5]));
        }
      }
      break;
    case 6: 
      if (slot == 1)
      {
        this.params[2] = ((short)((this.params[1] * this.tick + this.params[2]) % 144));
        if (this.params[2] < 0) {
          this.params[2] = ((short)(144 - -this.params[2]));
        }
      }
      if (slot == 4)
      {
        this.params[5] = ((short)((this.params[4] * this.tick + this.params[5]) % 144));
        if (this.params[5] < 0) {
          this.params[5] = ((short)(144 - -this.params[5]));
        }
      }
      break;
    }
    // Every matching type, including those with no folding, ends by storing the new value.
    this.params[slot] = value;
  }
  
  public void setNegation(int mask)
  {
    // Frozen flags have bit 0x8000 set and are negative as a short, so neither a cleared nor a
    // frozen path takes new mirror bits.
    if (this.typeFlags >= 0)
    {
      this.typeFlags = ((short)(this.typeFlags & 0xFFFFF9FF));
      this.typeFlags = ((short)(this.typeFlags | mask & 0x600));
    }
  }
  
  public void setClamp(int mask)
  {
    if (this.typeFlags >= 0)
    {
      // Same rule as setNegation, for the clamp bits 0x800 and 0x1000.
      this.typeFlags = ((short)(this.typeFlags & 0xFFFFE7FF));
      this.typeFlags = ((short)(this.typeFlags | mask & 0x1800));
    }
  }
  
  public void setOffset(int parentX, int parentY, int offX, int offY, boolean reset)
  {
    // Reset puts the base on the given absolute point without a parent, or on the parent's origin
    // with one, and restarts the tick.
    if (reset)
    {
      if (this.parent == null)
      {
        this.baseX = parentX;
        this.baseY = parentY;
      }
      else
      {
        this.baseX = 0;
        this.baseY = 0;
      }
      this.tick = 0;
    }
    this.baseX += offX;
    this.baseY += offY;
  }
  
  /**
   * Rewrites the base so the absolute point is unchanged: base 5 under a parent at 100 moved to a
   * parent at 40 becomes 65, still 105 in total.
   */
  public void setParent(Sprite newParent)
  {
    if (newParent == null)
    {
      if (this.parent != null)
      {
        this.baseX += this.parent.posX;
        this.baseY += this.parent.posY;
      }
    }
    else if (this.parent == null)
    {
      this.baseX -= newParent.posX;
      this.baseY -= newParent.posY;
    }
    else if (newParent != this.parent)
    {
      this.baseX += this.parent.posX - newParent.posX;
      this.baseY += this.parent.posY - newParent.posY;
    }
    this.parent = newParent;
  }
  
  public short getValue()
  {
    // Types 2, 4 and 7 have no angle and return 0.
    int angle = 0;
    switch (this.typeFlags & 0xFF)
    {
    case 0: 
      angle = this.params[1];
      break;
    case 1: 
    case 5: 
    case 6: 
      angle = this.params[4] * this.tick + this.params[5];
      break;
    case 3: 
      // Type 3's angle is quadratic: constant plus (rate times tick plus phase) times tick.
      angle = this.params[6] + (this.params[4] * this.tick + this.params[5]) * this.tick;
    }
    if (angle < 0) {
      angle = 144 - -angle % 144;
    } else {
      angle %= 144;
    }
    return (short)angle;
  }
  
  /**
   * Writes the phase slot that getValue reads for the current type; other types ignore it.
   */
  public void setValue(short value)
  {
    switch (this.typeFlags & 0xFF)
    {
    case 0: 
      this.params[1] = value;
      break;
    case 1: 
      this.params[5] = value;
      break;
    case 3: 
      this.params[6] = value;
      break;
    case 5: 
      this.params[5] = value;
      break;
    case 6: 
      this.params[5] = value;
      break;
    }
  }
  
  public void freeze()
  {
    if (this.typeFlags == -1) {
      return;
    }
    this.typeFlags = ((short)(this.typeFlags | 0x8000));
  }
  
  public void unfreeze()
  {
    if (this.typeFlags == -1) {
      return;
    }
    this.typeFlags = ((short)(this.typeFlags & 0xFFFF7FFF));
  }
  
  public void computePosition(int parentX, int parentY, boolean resetOffset)
  {
    // With no path, the given parent point passes straight through.
    if (this.typeFlags == -1)
    {
      outputX = parentX;
      outputY = parentY;
      return;
    }
    int currentX = 0;
    int currentY = 0;
    int angle = 0;
    // The tick holds while frozen or when resetOffset is true, so the same point is recomputed.
    if (((this.typeFlags & 0x8000) == 0) && (!resetOffset)) {
      this.tick += 1;
    }
    switch (this.typeFlags & 0xFF)
    {
    case 0: 
      // Straight line at a fixed angle: speed 2 at tick 5 and angle 0 give distance 10, x 10, y 0.
      // Y is negated because screen y grows downward.
      int distance = this.params[0] * this.tick;
      currentX = distance * GameScene.getCosine(this.params[1]) >> 10;
      currentY = -(distance * GameScene.getSine(this.params[1]) >> 10);
      break;
    case 1: 
      angle = this.params[4] * this.tick + this.params[5];
      // The two radii grow by their rates on every call, even when the tick is held.
      this.params[0] = ((short)(this.params[0] + this.params[1]));
      currentX = this.params[0] * GameScene.getCosine(angle) >> 10;
      if (((this.typeFlags & 0x800) != 0) && (currentX < 0)) {
        currentX = -currentX;
      }
      this.params[2] = ((short)(this.params[2] + this.params[3]));
      currentY = -(this.params[2] * GameScene.getSine(angle)) >> 10;
      if (((this.typeFlags & 0x1000) != 0) && (currentY > 0)) {
        currentY = -currentY;
      }
      break;
    case 3: 
      // Bit 0x100 swaps the axes: one axis follows (a times tick plus b) times tick, the other a
      // sine whose amplitude grows linearly and whose angle is quadratic.
      if ((this.typeFlags & 0x100) != 0)
      {
        currentX = (this.params[2] * this.tick + this.params[3]) * GameScene.getSine(this.params[6] + (this.params[4] * this.tick + this.params[5]) * this.tick) >> 10;
        if (((this.typeFlags & 0x800) != 0) && (currentX < 0)) {
          currentX = -currentX;
        }
        currentY = -(this.params[0] * this.tick + this.params[1]) * this.tick;
        if (((this.typeFlags & 0x1000) != 0) && (currentY > 0)) {
          currentY = -currentY;
        }
      } else
      {
        currentX = (this.params[0] * this.tick + this.params[1]) * this.tick;
        if (((this.typeFlags & 0x800) != 0) && (currentX < 0)) {
          currentX = -currentX;
        }
        currentY = -((this.params[2] * this.tick + this.params[3]) * GameScene.getSine(this.params[6] + (this.params[4] * this.tick + this.params[5]) * this.tick)) >> 10;
        if (((this.typeFlags & 0x1000) != 0) && (currentY > 0)) {
          currentY = -currentY;
        }
      }
      break;
    case 4: 
      // Type 4 integrates into the base itself: acceleration is added to velocity unless frozen,
      // and the base still moves by that velocity each call, so the offset stays 0.
      if ((this.typeFlags & 0x8000) == 0) {
        this.params[1] = ((short)(this.params[1] + this.params[0]));
      }
      if ((this.typeFlags & 0x200) != 0) {
        this.baseX -= this.params[1];
      } else {
        this.baseX += this.params[1];
      }
      if ((this.typeFlags & 0x8000) == 0) {
        this.params[3] = ((short)(this.params[3] + this.params[2]));
      }
      if ((this.typeFlags & 0x400) != 0) {
        this.baseY -= this.params[3];
      } else {
        this.baseY += this.params[3];
      }
      break;
    case 5: 
      // A circle whose radius pulses by an amplitude times a sine with its own rate and phase.
      int radius = this.params[0] + (this.params[1] * GameScene.getSine(this.params[2] * this.tick + this.params[3]) >> 10);
      angle = this.params[4] * this.tick + this.params[5];
      currentX = radius * GameScene.getCosine(angle) >> 10;
      if (((this.typeFlags & 0x800) != 0) && (currentX < 0)) {
        currentX = -currentX;
      }
      currentY = -(radius * GameScene.getSine(angle)) >> 10;
      if (((this.typeFlags & 0x1000) != 0) && (currentY > 0)) {
        currentY = -currentY;
      }
      break;
    case 6: 
      // Sum of two rotations: radius p0 on phase p1·tick+p2 with sine and cosine swapped, and
      // radius p3 on the main angle.
      int phase = this.params[1] * this.tick + this.params[2];
      angle = this.params[4] * this.tick + this.params[5];
      currentX = (this.params[0] * GameScene.getSine(phase) + this.params[3] * GameScene.getCosine(angle)) >> 10;
      if (((this.typeFlags & 0x800) != 0) && (currentX < 0)) {
        currentX = -currentX;
      }
      currentY = -(this.params[0] * GameScene.getCosine(phase) + this.params[3] * GameScene.getSine(angle)) >> 10;
      if (((this.typeFlags & 0x1000) != 0) && (currentY > 0)) {
        currentY = -currentY;
      }
      break;
    }
    // Mirroring subtracts the offset from the base instead of adding it.
    if ((this.typeFlags & 0x200) != 0) {
      currentX = this.baseX - currentX;
    } else {
      currentX = this.baseX + currentX;
    }
    if ((this.typeFlags & 0x400) != 0) {
      currentY = this.baseY - currentY;
    } else {
      currentY = this.baseY + currentY;
    }
    // A parent's current position is added last, so the point follows the parent as it moves.
    if (this.parent != null)
    {
      currentX += this.parent.posX;
      currentY += this.parent.posY;
    }
    outputX = currentX;
    outputY = currentY;
  }
}
