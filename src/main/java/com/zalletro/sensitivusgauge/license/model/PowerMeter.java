/*
 * Describes a power meter by id, address, name, unlock flag and free-data end date, and gives
 * meters a total order so lists sort predictably. compareTo checks address, then name, then end
 * date, then id, then the unlock flag, and returns at the first difference.
 */
package com.zalletro.sensitivusgauge.license.model;

import java.util.Date;

public class PowerMeter implements Comparable<PowerMeter> {

    private int PowermeterId;
    private String Address;
    private String Name;
    private boolean Unlocked;
    private Date FreeDataUntil;

    public String getAddress() {
        return Address;
    }

    public Date getFreeDataUntil() {
        return FreeDataUntil;
    }

    public String getName() {
        return Name;
    }

    public int getPowermeterId() {
        return PowermeterId;
    }

    /**
     * True only while the current time is strictly before FreeDataUntil; a null date always yields
     * false.
     */
    public boolean isFreeDataValid(){
        return FreeDataUntil != null && new Date().before(FreeDataUntil);
    }

    public boolean isUnlocked() {
        return Unlocked;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setPowermeterId(int powermeterId) {
        PowermeterId = powermeterId;
    }

    public void setUnlocked(boolean unlocked) {
        Unlocked = unlocked;
    }

    public void setFreeDataUntil(Date freeDataUntil) {
        FreeDataUntil = freeDataUntil;
    }

    /**
     * Null-tolerant string order that puts null after any non-null value, e.g. (null, "A") gives 1
     * and ("A", null) gives -1, while two nulls compare equal.
     */
    static int compareStrings(String a, String b) {
        if (a == null && b != null) {
            return 1;
        }
        if (a != null && b == null) {
            return -1;
        }
        // Both strings are non-null here because the mixed cases already returned above.
        if (a != null) {
            return a.compareTo(b);
        }
        return 0;
    }

    @Override
    public int compareTo(PowerMeter other) {
        // Address is compared first
        int res = compareStrings(Address, other.getAddress());
        if (res != 0) {
            return res;
        }
        // Next sort by name
        res = compareStrings(Name, other.getName());
        if (res != 0) {
            return res;
        }
        // Null dates sort after set ones
        if (FreeDataUntil == null && other.getFreeDataUntil() != null) {
            return 1;
        }
        if (FreeDataUntil != null && other.getFreeDataUntil() == null) {
            return -1;
        }
        // Both dates are non-null at this point, so Date.compareTo never receives null.
        if (FreeDataUntil != null) {
            res = FreeDataUntil.compareTo(other.getFreeDataUntil());
            if (res != 0) {
                return res;
            }
        }
        // Then compare ID
        if (PowermeterId != other.getPowermeterId()) {
            // Compares with < rather than subtracting, so ids at opposite ends of the int range
            // cannot overflow into the wrong sign.
            return PowermeterId < other.getPowermeterId() ? -1 : 1;
        }
        // and last compare unlocked flag
        if (Unlocked != other.isUnlocked()) {
            // An unlocked meter sorts before a locked one when every earlier field is equal.
            return Unlocked ? -1 : 1;
        }
        // All compared fields identical
        return 0;
    }
}
