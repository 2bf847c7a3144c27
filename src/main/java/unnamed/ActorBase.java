/*
 * Adds a frame counter to GameUtil: updateTimers increments it on every call, type-6 reads and
 * negative register indices reach it, and checkWithOffset tests script conditions against it.
 */
package unnamed;

public abstract class ActorBase extends GameUtil {
    int counter;

    public int getIntValue(int type, int index) {
        if (type == 6 && index < 0) {
            return this.counter;
        } else {
            return super.getIntValue(type, index);
        }
    }

    public void setRegister(int index, int value) {
        if (index < 0) {
            this.counter = value;
        } else {
            this.registers[index] = value;
        }

    }

    public boolean updateTimers() {
        ++this.counter;
        return super.updateTimers();
    }

    /**
     * A header high byte of 0x30 needs an exact match. Otherwise the counter must lie within a
     * minimum and an unsigned maximum and be a multiple of a step; for example, 10, 30, 5 match at
     * 10, 15, ..., 30.
     */
    public boolean checkWithOffset(short[] array, int offset) {
        if ((array[offset++] & 65280) == 12288) {
            if (this.counter == array[offset]) {
                return true;
            }
        } else if (this.counter >= array[offset++] && this.counter <= (array[offset++] & 0xffff) && this.counter % array[offset] == 0) {
            return true;
        }

        return false;
    }

    public void setParam(int type, int slot, short value) {
    }

    public void storeValue(int type, int idx, int source) {
    }

    public short getValue() {
        return -1;
    }

    public void setValue(short value) {
    }
}
