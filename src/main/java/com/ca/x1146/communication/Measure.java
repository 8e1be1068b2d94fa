/*
 * Holds one decoded meter reading as plain fields and carries it between Android components
 * through Parcelable. The no-argument constructor sets zeros, empty strings and false flags, and
 * setters then fill the fields one by one. writeToParcel writes the four ints one at a time, then
 * all text in one string array and all flags in one boolean array. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order. toString gives a multi-line listing for
 * logs.
 */
package com.ca.x1146.communication;

import android.os.Parcel;
import android.os.Parcelable;

public class Measure implements Parcelable {
    /**
     * Raw signed reading as ModbusFrameParser assembles it from three frame bytes; mDigitsNumber
     * and mMultiplicityValue are stored beside it and are not applied to it here.
     */
    private int mValue;
    private int mBatteryLevel;
    /**
     * When ModbusFrameParser fills this field it lies in 0 to 7, because the parser keeps only the
     * low three bits of its source byte.
     */
    private int mDigitsNumber;
    /**
     * Signed power-of-ten exponent; ModbusFrameParser turns -12, -9, -6, -3, 3, 6 and 9 into a
     * prefix letter in mMultipleUnit, and any other value leaves that prefix empty.
     */
    private int mMultiplicityValue;

    /**
     * When ModbusFrameParser fills these fields, each comes from a lookup that starts from the
     * empty string, so an unmatched code gives the empty string and not null.
     */
    private String mStartMode;
    private String mMultipleUnit;
    private String mRangeValue;
    private String mFunctionType;
    private String mSecondaryFunctionGroup;
    private String mFrequencyMeter;
    private String mCouplingType;
    private String mProbeType;
    private String mTemperatureUnit;
    private String mHoldMode;
    /**
     * The parser computes this label last, from mFunctionType, mMultipleUnit and mTemperatureUnit;
     * changing those through setters afterwards does not update it.
     */
    private String mFunctionWithUnit;

    /**
     * The six flags travel as one boolean array, pliers first and filter last, and
     * readFromParcel's indexes 0 to 5 rely on that order.
     */
    private boolean mIsPliersActivated;
    private boolean mIsLowPassActivated;
    private boolean mIsImpedanceActivated;
    private boolean mIsBatteryCharging;
    private boolean mIsSaving;
    private boolean mIsFilterActivated;

    /**
     * With these defaults, a Measure that is built and never filled can still be parceled and
     * printed without null text.
     */
    public Measure(){
        mValue = 0;
        mBatteryLevel = 0;
        mDigitsNumber = 0;
        mMultiplicityValue = 0;

        mStartMode = "";
        mMultipleUnit = "";
        mRangeValue = "";
        mFunctionType = "";
        mSecondaryFunctionGroup = "";
        mFrequencyMeter = "";
        mCouplingType = "";
        mProbeType = "";
        mTemperatureUnit = "";
        mHoldMode = "";
        mFunctionWithUnit = "";

        mIsPliersActivated = false;
        mIsLowPassActivated = false;
        mIsImpedanceActivated = false;
        mIsBatteryCharging = false;
        mIsSaving = false;
        mIsFilterActivated = false;
    }

    /**
     * Used by CREATOR. Every field is read back as writeToParcel wrote it.
     */
    public Measure(Parcel in) {
        // Delegates to readFromParcel, which assigns every field, so none of the no-argument
        // defaults apply to an instance built this way.
        readFromParcel(in);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public int getDigitsNumber () {
        return mDigitsNumber;
    }

    public void setDigitsNumber (int digitsNumber) {
        mDigitsNumber = digitsNumber;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public String getMultipleUnit() {
        return mMultipleUnit;
    }

    public void setMultipleUnit(String multipleUnit) {
        mMultipleUnit = multipleUnit;
    }

    public String getRangeValue() {
        return mRangeValue;
    }

    public void setRangeValue(String rangeValue) {
        mRangeValue = rangeValue;
    }

    public String getFunctionType() {
        return mFunctionType;
    }

    public void setFunctionType(String functionType) {
        mFunctionType = functionType;
    }

    public String getSecondaryFunctionGroup() {
        return mSecondaryFunctionGroup;
    }

    public void setSecondaryFunctionGroup(String secondaryFunctionGroup) {
        mSecondaryFunctionGroup = secondaryFunctionGroup;
    }

    public String getCouplingType() {
        return mCouplingType;
    }

    public void setCouplingType(String couplingType) {
        mCouplingType = couplingType;
    }

    public String getProbeType() {
        return mProbeType;
    }

    public void setProbeType(String probeType) {
        mProbeType = probeType;
    }

    public String getTemperatureUnit() {
        return mTemperatureUnit;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        mTemperatureUnit = temperatureUnit;
    }

    public String getStartMode() {
        return mStartMode;
    }

    public void setStartMode(String startMode) {
        mStartMode = startMode;
    }

    public String getFrequencyMeter() {
        return mFrequencyMeter;
    }

    public void setFrequencyMeter(String frequencyMeter) {
        mFrequencyMeter = frequencyMeter;
    }

    public String getHoldMode() {
        return mHoldMode;
    }

    public void setHoldMode(String holdMode) {
        mHoldMode = holdMode;
    }

    public boolean isPliersActivated() {
        return mIsPliersActivated;
    }

    /**
     * This setter shares the getter's name and differs only by its boolean argument; the other
     * five flags use the same pattern.
     */
    public void isPliersActivated(boolean isPliersActivated) {
        mIsPliersActivated = isPliersActivated;
    }

    public boolean isLowPassActivated() {
        return mIsLowPassActivated;
    }

    public void isLowPassActivated(boolean isLowPassActivated) {
        mIsLowPassActivated = isLowPassActivated;
    }

    public boolean isImpedanceActivated() {
        return mIsImpedanceActivated;
    }

    public void isImpedanceActivated(boolean isImpedanceActivated) {
        mIsImpedanceActivated = isImpedanceActivated;
    }

    public boolean isBatteryCharging() {
        return mIsBatteryCharging;
    }

    public void isBatteryCharging(boolean isBatteryCharging) {
        mIsBatteryCharging = isBatteryCharging;
    }

    public boolean isSaving() {
        return mIsSaving;
    }

    public void isSaving(boolean isSaving) {
        mIsSaving = isSaving;
    }

    public void isFilterActivated(boolean isFilterActivated) {
        mIsFilterActivated = isFilterActivated;
    }

    public boolean isFilterActivated() {
        return mIsFilterActivated;
    }

    public int getMultiplicityValue() {
        return mMultiplicityValue;
    }

    public void setMultiplicityValue(int multiplicityValue) {
        mMultiplicityValue = multiplicityValue;
    }

    /**
     * These accessors keep the field's m prefix, unlike the other getters and setters, and
     * ModbusFrameParser calls them by these exact names.
     */
    public String getmFunctionWithUnit() { return mFunctionWithUnit; }

    public void setmFunctionWithUnit(String mFunctionWithUnit) { this.mFunctionWithUnit = mFunctionWithUnit; }

    @Override
    public String toString() {
        // Lists every field except mFunctionWithUnit, one per line with a leading space, and opens
        // with a newline so the block starts on its own log line.
        return "\n"+"Measure" + " {"
                + "\n"+ " Start Mode = " + mStartMode
                + "\n"+ " Value = " + mValue
                + "\n"+ " Digit Number = " + mDigitsNumber
                + "\n"+ " Multiple Unit = " + mMultipleUnit
                + "\n" + " Multiplicity Value = " + mMultiplicityValue
                + "\n" + " Range Value = " + mRangeValue
                + "\n" + " Function Type = " + mFunctionType
                + "\n" + " Secondary Function Group = " + mSecondaryFunctionGroup
                + "\n" + " Coupling Type = " + mCouplingType
                + "\n" + " Frequency Meter = " + mFrequencyMeter
                + "\n" + " Hold Mode = " + mHoldMode
                + "\n" + " battery Level = " + mBatteryLevel
                + "\n" + " Probe Type = " + mProbeType
                + "\n" + " Temperature Unit = " + mTemperatureUnit
                + "\n" + " Is Pliers Activated = " + mIsPliersActivated
                + "\n" + " Is LowPass Activated = " + mIsLowPassActivated
                + "\n" + " Is Impedance Activated = " + mIsImpedanceActivated
                + "\n" + " Is Battery charging = " + mIsBatteryCharging
                + "\n" + " Is Saving = " + mIsSaving
                + "\n" + " Is Filter Activated = " + mIsFilterActivated
                + "\n}";
    }

    @Override
    public int describeContents() {
        // Zero tells the framework that the parcel holds no file descriptors or other special
        // objects.
        return 0;
    }

    /**
     * Every field is written. A field added here must be read back in readFromParcel at the same
     * position, because Parcel reads are positional.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mValue);
        out.writeInt(mBatteryLevel);
        out.writeInt(mDigitsNumber);
        out.writeInt(mMultiplicityValue);
        // The order of this array literal is the contract: index 0 is mStartMode and index 10 is
        // mFunctionWithUnit, matched one to one in readFromParcel.
        out.writeStringArray(new String[]{mStartMode, mMultipleUnit, mRangeValue, mFunctionType,
                mSecondaryFunctionGroup, mFrequencyMeter, mCouplingType, mProbeType, mTemperatureUnit,
                mHoldMode, mFunctionWithUnit});
        out.writeBooleanArray(new boolean[]{mIsPliersActivated, mIsLowPassActivated, mIsImpedanceActivated,
                mIsBatteryCharging, mIsSaving, mIsFilterActivated});
    }

    /**
     * Parcelable requires a public static field named CREATOR; the framework uses it to rebuild a
     * Measure on the receiving side.
     */
    public static final Parcelable.Creator<Measure> CREATOR
            = new Parcelable.Creator<Measure>() {
        public Measure createFromParcel(Parcel in) {
            return new Measure(in);
        }

        // Returns an array of nulls for the framework to fill.
        public Measure[] newArray(int size) {
            return new Measure[size];
        }
    };

    /**
     * Must follow writeToParcel's sequence exactly: four ints in the order value, battery, digits,
     * multiplicity, then the string array, then the boolean array. Swapping two readInt calls
     * would silently exchange the values instead of failing.
     */
    private void readFromParcel(Parcel in) {
        mValue = in.readInt();
        mBatteryLevel = in.readInt();
        mDigitsNumber = in.readInt();
        mMultiplicityValue = in.readInt();
        // createStringArray returns an array of the written length, 11 here; a parcel with fewer
        // elements would throw ArrayIndexOutOfBoundsException at the first missing index.
        String[] texts = in.createStringArray();
        mStartMode = texts[0];
        mMultipleUnit = texts[1];
        mRangeValue = texts[2];
        mFunctionType = texts[3];
        mSecondaryFunctionGroup = texts[4];
        mFrequencyMeter = texts[5];
        mCouplingType = texts[6];
        mProbeType = texts[7];
        mTemperatureUnit = texts[8];
        mHoldMode = texts[9];
        mFunctionWithUnit = texts[10];
        // The same applies to the six flags: indexes 0 to 5 follow the boolean array literal in
        // writeToParcel.
        boolean[] flags = in.createBooleanArray();
        mIsPliersActivated = flags[0];
        mIsLowPassActivated = flags[1];
        mIsImpedanceActivated = flags[2];
        mIsBatteryCharging = flags[3];
        mIsSaving = flags[4];
        mIsFilterActivated = flags[5];
    }
}
