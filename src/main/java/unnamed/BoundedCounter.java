/*
 * Keeps an int current inside the half-open range min to max, so the highest normal value is max -
 * 1. setCurrent and offsetCurrent clamp into that range, and increment and decrement wrap around
 * it. The step-and-test methods may leave current one step outside, at max or min - 1, where
 * isBeyondMax and isBeforeMin detect it. The constructor and both bound setters push the other
 * bound so the range never closes.
 */
package unnamed;

import java.util.Random;

public class BoundedCounter {
    protected int max;
    protected int min;
    protected int current;
    private Random random = null;

    /**
     * start is stored as given, without clamping to the range.
     */
    public BoundedCounter(int min, int max, int start) {
        if(max <= min) {
            this.max = min + 1;
        } else {
            this.max = max;
        }

        this.current = start;
        this.min = min;
        this.random = new Random();
    }

    /**
     * Example: min 5, current 7, setMax(4) gives min 3 and current 3.
     */
    public final void setMax(int newMax) {
        this.max = newMax;
        if(this.max <= this.min) {
            this.min = this.max - 1;
        }

        if(this.current >= this.max) {
            this.current = this.max - 1;
        }

    }

    public final void setMin(int newMin) {
        this.min = newMin;
        if(this.max <= this.min) {
            this.max = this.min + 1;
        }

        if(this.current < this.min) {
            this.current = this.min;
        }

    }

    public final void setCurrent(int newValue) {
        if(newValue >= this.max) {
            this.current = this.max - 1;
        } else if(newValue < this.min) {
            this.current = this.min;
        } else {
            this.current = newValue;
        }

    }

    public void offsetCurrent(int delta) {
        this.current += delta;
        if(this.current >= this.max) {
            this.current = this.max - 1;
        } else if(this.current < this.min) {
            this.current = this.min;
        }

    }

    /**
     * Wraps from max - 1 to min; in range 0 to 3, 2 becomes 0. A current already at or above max
     * is left unchanged.
     */
    public final void increment() {
        if(this.current < this.max && ++this.current == this.max) {
            this.current = this.min;
        }

    }

    /**
     * Wraps from min to max - 1; a current already below min is left unchanged.
     */
    public final void decrement() {
        if(this.current >= this.min) {
            --this.current;
            if(this.current == this.min - 1) {
                this.setCurrent(this.max - 1);
            }

        }
    }

    // Steps down once; returns true when it falls below min, leaving current at min - 1.
    public final boolean decrementIfAboveMin() {
        if(this.current >= this.min && --this.current <= this.min - 1) {
            this.current = this.min - 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike increment, stepping past max - 1 stops at max and returns true, so isBeyondMax then
     * holds; ChainList counts its entries this way.
     */
    public final boolean incrementIfBelowMax() {
        if(this.current < this.max && ++this.current >= this.max) {
            this.current = this.max;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clamps at min instead of wrapping, returning true on the step that would have gone below it.
     */
    public final boolean decrementToMin() {
        if(this.current >= this.min && --this.current <= this.min - 1) {
            this.current = this.min;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clamps at max - 1, returning true on the step that would have reached max.
     */
    public final boolean incrementToMax() {
        if(this.current < this.max && ++this.current >= this.max) {
            this.setCurrent(this.max - 1);
            return true;
        } else {
            return false;
        }
    }

    public final int getCurrent() {
        return this.current;
    }

    public final int getMax() {
        return this.max;
    }

    public final int getMin() {
        return this.min;
    }

    /**
     * nextInt() >>> 1 is never negative, so the remainder lies in 0 to max - min - 1; with min 2
     * and max 5, a shifted value of 10 gives 10 % 3 + 2 = 3.
     */
    public final int randomize() {
        this.current = (this.random.nextInt() >>> 1) % (this.max - this.min) + this.min;
        return this.current;
    }

    public final boolean isAtMax() {
        return this.current == this.max - 1;
    }

    public final boolean isBeyondMax() {
        return this.current == this.max;
    }

    public final boolean isAtMin() {
        return this.current == this.min;
    }

    public final boolean isBeforeMin() {
        return this.current == this.min - 1;
    }

    // Puts current back to min.
    public final void reset() {
        this.current = this.min;
    }
}
