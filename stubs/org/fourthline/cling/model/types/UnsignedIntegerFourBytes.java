/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): a UPnP ui4 value (an instance id). Equal values are
 * equal keys.
 */
package org.fourthline.cling.model.types;

public class UnsignedIntegerFourBytes {
    private final Long value;

    public UnsignedIntegerFourBytes(long value) throws NumberFormatException {
        if (value < 0 || value > 0xffffffffL) {
            throw new NumberFormatException("Value out of range: " + value);
        }
        this.value = value;
    }

    public UnsignedIntegerFourBytes(String s) throws NumberFormatException {
        this(Long.parseLong(s.trim()));
    }

    public Long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedIntegerFourBytes && value.equals(((UnsignedIntegerFourBytes) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
