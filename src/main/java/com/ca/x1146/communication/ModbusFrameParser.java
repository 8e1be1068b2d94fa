/*
 * Decodes a fixed-layout byte frame from the meter into a Measure, one field per byte or bit
 * group. parseFrameToMeasure is the entry point: it hands each byte to a small private decoder
 * that either masks and shifts bits or maps a code to a label, with unmatched codes giving the
 * empty string. Some decoders depend on earlier results, so the calls run in a set order:
 * multiplicity before its prefix, function type before range, and the combined function-with-unit
 * label last. The stored Context is used only to look up function names from string resources.
 */
package com.ca.x1146.communication;

import android.content.Context;
import android.util.Log;

import com.ca.x1146.R;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ModbusFrameParser {
    private static final String TAG = ModbusFrameParser.class.getSimpleName();

    /**
     * Used only when retrieveFunctionWithUnit builds a label from a string resource; the
     * constructor stores it as given, so a null Context fails only for those function types.
     */
    private Context mContext;

    public ModbusFrameParser(Context context) {
        mContext = context;
    }

    /**
     * Precondition: data holds at least 16 bytes, since index 15 is read; a shorter frame throws
     * ArrayIndexOutOfBoundsException before any Measure is returned.
     */
    public Measure parseFrameToMeasure(byte[] data) {
        // Logs the whole frame at error level on every call, as a bracketed list of signed decimal
        // bytes.
        Log.e(TAG, "Data to Parse : " + Arrays.toString(data));

        Measure measure = new Measure();

        // Bytes 0 to 2 form a 24-bit big-endian signed reading.
        byte[] mesureValueSrc = new byte[]{data[0], data[1], data[2]};
        measure.setValue(retrieveMeasureValue(mesureValueSrc));

        // Byte 3 holds two fields: the low three bits give the digits, and the upper bits,
        // sign-extended, give the exponent. Example: 0xE9 arrives as -23, which gives digits 1 and
        // multiplicity -3, shown as prefix m.
        measure.setDigitsNumber(retrieveNumberOfDigitsAfterDecimalPoint(data[3]));
        measure.setMultiplicityValue(retrieveMultiplicityValue(data[3]));
        // Reads the multiplicity back from measure, so it must run after setMultiplicityValue.
        measure.setMultipleUnit(retrieveMultipleUnit(measure.getMultiplicityValue()));
        measure.setCouplingType(retrieveCouplingType(data[5]));
        measure.setSecondaryFunctionGroup(retrieveSecondaryFunctionGroup(data[6]));
        measure.setFunctionType(retrieveFunctionType(data[7]));
        // Runs after setFunctionType because the range label for byte 4 depends on the function;
        // for example, code 2 gives 10V for V but 100mA for A.
        measure.setRangeValue(retrieveRangeValue(data[4], measure.getFunctionType()));
        // Byte 8 is a bit field: bit 0 is saving, bit 1 battery charging, bit 2 impedance and bit
        // 3 low pass. Each call tests its own bit, so these four calls can run in any order.
        measure.isLowPassActivated(retrieveLowPassActivationStatus(data[8]));
        measure.isImpedanceActivated(retrieveImpedanceActivationStatus(data[8]));
        measure.isBatteryCharging(retrieveBatteryChargeStatus(data[8]));
        measure.isSaving(retrieveSavingStatus(data[8]));
        measure.setFrequencyMeter(retrieveFrequencyMeter(data[9]));
        measure.isPliersActivated(retrievePliersActivationStatus(data[10]));
        // Byte 11 also splits in two: the high nibble picks the probe and the low nibble the
        // temperature unit, so 0x31 gives TC K and F.
        measure.setProbeType(retrieveProbeType(data[11]));
        measure.setTemperatureUnit(retrieveTemperatureUnit(data[11]));
        // The byte keeps its sign, so a byte above 0x7F yields a negative level.
        measure.setBatteryLevel(data[14]);
        measure.setStartMode(retrieveStartMode(data[15]));

        // Must come last, because it reads the function type, prefix and temperature unit already
        // stored on measure.
        measure.setmFunctionWithUnit(retrieveFunctionWithUnit(measure.getFunctionType(), measure.getMultipleUnit(), measure.getTemperatureUnit()));

        return measure;
    }

    /**
     * Sign-extends three bytes to four by prefixing 0xFF when the top bit of the first byte is
     * set, otherwise 0x00, then reads them big-endian. Example: FF FF FE becomes FF FF FF FE,
     * which is -2, while 00 01 00 becomes 256.
     */
    private int retrieveMeasureValue(byte[] dataVal) {
        byte signChannel;
        if ((dataVal[0] & 0x80) == 0x80) {
            signChannel = (byte) 0xFF;
        } else {
            signChannel = 0x00;
        }

        byte[] valueByteArray = new byte[]{signChannel, dataVal[0], dataVal[1], dataVal[2]};

        return bytesToInteger(valueByteArray);
    }

    /**
     * Builds a label from the text of a string resource followed by the prefix and unit in
     * parentheses; V with prefix m gives the volt text plus (mV). An empty or unknown function
     * type falls to default and returns the empty string. 100Ohm, VlowZ, DiodeZ and Pref use fixed
     * text and never touch mContext.
     */
    private String retrieveFunctionWithUnit (String functionType, String multipleUnit, String temperatureUnit) {
        String functionWithUnit = "";

        switch (functionType) {
            case "V":
                functionWithUnit = mContext.getResources().getString(R.string.volt) + "(" + multipleUnit + "V" + ")";
                break;
            case "A":
                functionWithUnit = mContext.getResources().getString(R.string.amp) + "(" + multipleUnit + "A" + ")";
                break;
            case "Ohm":
                functionWithUnit = mContext.getResources().getString(R.string.ohm) + "(" + multipleUnit + "\u2126" + ")";
                break;
            case "Hz":
                functionWithUnit = mContext.getResources().getString(R.string.freq) + "(" + multipleUnit + "Hz" + ")";
                break;
            case "Cont":
                functionWithUnit = mContext.getResources().getString(R.string.cont) + "(" + multipleUnit + "\u2126" + ")";
                break;
            case "Diode":
                functionWithUnit = mContext.getResources().getString(R.string.diode) + "(" + multipleUnit + "V" + ")";
                break;
            case "100Ohm":
                functionWithUnit = "100Ohm(" + multipleUnit + "\u2126" + ")";
                break;
            case "Capa":
                functionWithUnit = mContext.getResources().getString(R.string.capa) + "(" + multipleUnit + "F" + ")";
                break;
            case "Temp":
                // Adds a degree sign only for C or F, so unit C with no prefix gives (°C) and unit
                // K gives (K).
                functionWithUnit = mContext.getResources().getString(R.string.temp) + "(" + multipleUnit +
                        (
                            (
                                temperatureUnit.equals("F") ||
                                temperatureUnit.equals("C")
                            ) ?
                            "\u00b0" : ""
                        ) +
                        temperatureUnit + ")";
                break;
            case "VlowZ":
                functionWithUnit = "VlowZ(" + multipleUnit + "V" + ")";
                break;
            case "DiodeZ":
                functionWithUnit = "DiodeZ(" + multipleUnit + "V" + ")";
                break;
            case "Pref":
                functionWithUnit = "Pref(" + multipleUnit + "Pref" + ")";
                break;
            default:
                functionWithUnit = "";
                break;
        }

        return functionWithUnit;
    }

    /**
     * range arrives as a sign-extended byte, so 0xFF is -1 for AUTO and 0xFE is -2 for AUTO PEAK.
     * Codes 0 to 7 need a matching function, otherwise the result stays empty. For example, 6 and
     * 7 have only Capa labels, and Hz shares the V labels.
     */
    private String retrieveRangeValue(int range, String functionType) {

        String rangeValue = "";

        switch (range) {
            case 7:
                if (functionType.equals("Capa")) {
                    rangeValue = "10mF" ;
                }
                break;
            case 6:
                if (functionType.equals("Capa")) {
                    rangeValue = "1000uF";
                }
                break;
            case 5:
                if (functionType.equals("A")) {
                    rangeValue = "100A" ;
                }
                else if (functionType.equals("Ohm")) {
                    rangeValue = "100M\u2126" ;
                }
                else if (functionType.equals("Capa")) {
                    rangeValue = "100uF";
                }
                break;
            case 4:
                if (functionType.equals("V") ||
                        functionType.equals("Hz")) {
                    rangeValue = "1000V" ;
                }
                else if (functionType.equals("A")) {
                    rangeValue = "10A";
                }
                else if (functionType.equals("Ohm")) {
                    rangeValue = "10M\u2126";
                }
                else if (functionType.equals("Capa")) {
                    rangeValue = "10uF";
                }
                break;
            case 3:
                if (functionType.equals("V") ||
                        functionType.equals("Hz")) {
                    rangeValue = "100V" ;
                }
                else if (functionType.equals("A")) {
                    rangeValue = "1000mA";
                }
                else if (functionType.equals("Ohm")) {
                    rangeValue = "1000k\u2126";
                }
                else if (functionType.equals("Capa")) {
                    rangeValue = "1000nF";
                }
                break;
            case 2:
                if (functionType.equals("V") ||
                        functionType.equals("Hz")) {
                    rangeValue = "10V" ;
                }
                else if (functionType.equals("VlowZ")) {
                    rangeValue = "1000V";
                }
                else if (functionType.equals("A")) {
                    rangeValue = "100mA";
                }
                else if (functionType.equals("Ohm")) {
                    rangeValue = "100k\u2126";
                }
                else if (functionType.equals("Capa")) {
                    rangeValue = "100nF";
                }
                break;
            case 1:
                if (functionType.equals("V") ||
                        functionType.equals("Hz")) {
                    rangeValue = "1V" ;
                }
                else if (functionType.equals("VlowZ")) {
                    rangeValue = "100V";
                }
                else if (functionType.equals("A")) {
                    rangeValue = "10mA";
                }
                else if (functionType.equals("Ohm")) {
                    rangeValue = "10k\u2126";
                }
                else if (functionType.equals("Capa")) {
                    rangeValue = "10nF";
                }
                break;
            case 0:
                if (functionType.equals("V") ||
                        functionType.equals("Hz")) {
                    rangeValue = "100mV" ;
                }
                else if (functionType.equals("VlowZ")) {
                    rangeValue = "10V";
                }
                else if (functionType.equals("A")) {
                    rangeValue = "1000uA";
                }
                else if (functionType.equals("Ohm")) {
                    rangeValue = "1000\u2126";
                }
                else if (functionType.equals("Capa")) {
                    rangeValue = "1000pF";
                }
                break;
            case -1:
                rangeValue = "AUTO";
                break;
            case -2:
                rangeValue = "AUTO PEAK";
                break;
        }
        return rangeValue;
    }

    /**
     * ByteBuffer defaults to big-endian, so bytes[0] is the most significant; getInt reads exactly
     * the first four bytes.
     */
    private int bytesToInteger(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    private boolean retrieveBatteryChargeStatus(int dataVal) {
        return ((dataVal & 0x02) != 0);
    }

    /**
     * Unlisted codes, including the negative values that bytes of 0x80 and above produce, give the
     * empty string; the other lookup methods below work the same way.
     */
    private String retrieveCouplingType(int dataVal) {
        String couplingType = "";

        switch (dataVal) {
            case 0:
                couplingType = "AC";
                break;
            case 1:
                couplingType = "DC";
                break;
            case 2:
                couplingType = "AC+DC";
                break;
        }

        return couplingType;
    }

    private String retrieveFrequencyMeter(int dataVal) {
        String freqMeter = "";

        switch (dataVal) {
            case 0:
                freqMeter = "<200kHz";
                break;
            case 1 :
                freqMeter = ">200kHz";
                break;
        }

        return freqMeter;
    }

    /**
     * These strings are the keys that retrieveFunctionWithUnit and retrieveRangeValue match on, so
     * renaming one here needs the same change in both.
     */
    private String retrieveFunctionType(int dataVal) {
        String functionType = "";

        switch (dataVal) {
            case 0:
                functionType = "V";
                break;
            case 1:
                functionType = "A";
                break;
            case 2:
                functionType = "Ohm";
                break;
            case 3:
                functionType = "Hz";
                break;
            case 4:
                functionType = "Cont";
                break;
            case 5:
                functionType = "Diode";
                break;
            case 6:
                functionType = "100Ohm";
                break;
            case 7:
                functionType = "Capa";
                break;
            case 8:
                functionType = "Temp";
                break;
            case 9:
                functionType = "VlowZ";
                break;
            case 10:
                functionType = "DiodeZ";
                break;
            case 11:
                functionType = "Pref";
                break;
        }

        return functionType;
    }

    private boolean retrieveImpedanceActivationStatus(int dataVal) {
        return ((dataVal & 0x04) != 0);
    }

    private boolean retrieveLowPassActivationStatus(int dataVal) {
        return ((dataVal & 0x08) != 0);
    }

    /**
     * Maps a power-of-ten exponent to an SI prefix letter; 0 and any unlisted exponent give no
     * prefix.
     */
    private String retrieveMultipleUnit(int dataVal) {
        String multipleUnit = "";

        switch (dataVal) {
            case -12:
                multipleUnit = "p";
                break;
            case -9 :
                multipleUnit = "n";
                break;
            case -6:
                multipleUnit = "u";
                break;
            case -3:
                multipleUnit = "m";
                break;
            case 3:
                multipleUnit = "k";
                break;
            case 6:
                multipleUnit = "M";
                break;
            case 9:
                multipleUnit = "G";
                break;
        }

        return multipleUnit;
    }

    /**
     * The argument is the sign-extended byte, so shifting out three bits leaves a value from -16
     * to 15; for example, 0x18 gives 3 (k) and 0xE8 gives -3 (m).
     */
    private int retrieveMultiplicityValue(int dataVal) {
        // The arithmetic shift keeps the sign of the signed byte
        int shifted = dataVal >> 3;
        if ((dataVal & 0x80) == 1)
            return shifted * -1; // Invert sign

        return shifted;
    }

    private int retrieveNumberOfDigitsAfterDecimalPoint(int dataVal) {
        dataVal &= 0x07;
        return dataVal;
    }

    /**
     * Only the exact value 1 counts as active; 2 or any other nonzero byte gives false.
     */
    private boolean retrievePliersActivationStatus(int dataVal) {
        return dataVal == 1;
    }

    private String retrieveProbeType(int dataVal) {
        // Arithmetic shift of the sign-extended byte: a byte of 0x80 or above gives a negative
        // code, which matches no case and leaves the probe empty.
        dataVal = dataVal >> 4;
        String probeType = "";

        switch (dataVal) {
            case 0:
                probeType = "PT100";
                break;
            case 1 :
                probeType = "PT1000";
                break;
            case 2:
                probeType = "TC J";
                break;
            case 3:
                probeType = "TC K";
                break;
        }

        return probeType;
    }

    private boolean retrieveSavingStatus(int dataVal) {
            // Tests bit 0; the masked value is 0 or 1, so comparing it to 1 is the same as testing
            // for nonzero.
            return (dataVal & 0x01) == 1;
    }

    /**
     * Codes 1 to 14 all map to MEAS+, while 0 and any unlisted code give the empty string.
     */
    private String retrieveSecondaryFunctionGroup(int dataVal) {
        String secondFunctionGroup = "";

        switch (dataVal) {
            case 0 :
                secondFunctionGroup = "";
                break;
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
            case 6 :
            case 7 :
            case 8 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
                secondFunctionGroup = "MEAS+";
                break;
            case 15 :
                secondFunctionGroup = "SURV";
                break;
            case 16 :
                secondFunctionGroup = "SPEC";
                break;
            case 17 :
                secondFunctionGroup = "REL";
                break;
        }

        return secondFunctionGroup;
    }

    private String retrieveStartMode(int dataVal) {
        String startMode = "";

        switch (dataVal) {
            case 0:
                startMode = "START_prod";
                break;
            case 1:
                startMode = "START_app";
                break;
            case 2:
                startMode = "START_accu";
                break;
        }

        return startMode;
    }

    /**
     * Masks the low nibble, so codes 0 to 15 are possible but only 0 to 2 have units. Code 3 and
     * above leave the unit empty, which also drops the degree sign from the Temp label.
     */
    private String retrieveTemperatureUnit(int dataVal) {
        dataVal &= 0x0F;
        String tempUnit = "";

        switch (dataVal) {
            case 0:
                tempUnit = "C";
                break;
            case 1 :
                tempUnit = "F";
                break;
            case 2:
                tempUnit = "K";
                break;
        }

        return tempUnit;
    }

    /**
     * Maps a hold-mode byte to a label: 1 and 2 have labels, while 0 and any other value give the
     * empty string.
     */
    public String retrieveHoldMode(int dataVal){
        String holdMode = "";

        switch (dataVal){
            case 1 :
                holdMode = "HOLD";
                break;
            case 2 :
                holdMode = "AUTO-HOLD";
                break;
        }

        return holdMode;
    }

}
