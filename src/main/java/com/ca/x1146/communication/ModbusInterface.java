/*
 * Static gateway to one Modbus ASCII slave at address 1. initModbusAsciiMaster builds the shared
 * AsciiMaster over the given streams, a ModbusFrameParser and a UTC date formatter, and every
 * later read or write goes through that single master. Getters read a register address and turn
 * the raw value into an int, a formatted string, or a Measure through the parser. All state is
 * static and is set only by initModbusAsciiMaster, so it must run before any getter; otherwise
 * mAsciiMaster is null and the call throws NullPointerException.
 */
package com.ca.x1146.communication;

import android.content.Context;
import android.util.Log;

import com.ca.modbuslib.AsciiMaster;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ModbusInterface {

	private static final String TAG = ModbusInterface.class.getSimpleName();

	private static int SLAVE_ID = 0x1;
	private static AsciiMaster mAsciiMaster;
	private static ModbusFrameParser mModbusFrameParser;
	private static SimpleDateFormat mSdf;

	private static int ADR_SYSTEM_REMOTE = 0x8001;
	private static int ADR_READ_MEASURE = 0xA048;
	private static int ADR_FILTER = 0x7000;
	private static int ADR_HOLD_MODE = 0x7012;
	private static int ADR_BASE_REGISTER_MAP_FORMAT = 0;
	private static int ADR_SYSTEM_DATE = 15;
	private static int ADR_INSTRUMENT_SERIAL_NUMBER = 3;
	private static int ADR_INSTRUMENT_FIRMWARE_VERSION = 10;
	private static int ADR_INSTRUMENT_MODEL_NUMBER = 2;
	private static int ADR_INSTRUMENT_HARDWARE_VERSION = 19;
	private static int ADR_MODBUS_LANGUAGE_CODE = 0x0011;
	private static int ADR_MODBUS_SLAVE_ADDRESS = 0x000E;
	private static int ADR_SUBSIDIARY_ID_FABRICATION_ID = 0x0001;

	public static void initModbusAsciiMaster(InputStream inputStream,
											 OutputStream outputStream, Context context) throws Exception {

		mAsciiMaster = new AsciiMaster(inputStream, outputStream);
		mAsciiMaster.init();

		mModbusFrameParser = new ModbusFrameParser(context);

		// The formatter is pinned to UTC, so getSystemDate and setSystemDate print the seconds
		// value as it is, with no further shift by the phone's zone.
		mSdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		TimeZone gmtZone = TimeZone.getTimeZone("UTC");
		mSdf.setTimeZone(gmtZone);
	}

	public static boolean isInitialized() {

		return mAsciiMaster != null && mAsciiMaster.isInitialized();
	}

	/**
	 * Closes and then destroys the master; before init it only logs a warning and touches nothing.
	 */
	public static void StopModbus() throws Exception {

		if(isInitialized()) {
			mAsciiMaster.close();
			mAsciiMaster.destroy();
		} else {
			Log.w(TAG, "Modbus interface is not yet initialized, nothing to do");
		}
	}

	public static String getInstrumentFirmwareVersion() throws Exception {
		Log.i(TAG, ">> Modbus_GetFirmwareVersion Start ..");

		// The cast requires getValue to return an Integer for this read; any other type throws
		// ClassCastException.
		int ver = (Integer) mAsciiMaster.getValue(SLAVE_ID, 3, ADR_INSTRUMENT_FIRMWARE_VERSION ,2);

		// The big-endian layout puts the two low-order bytes at indexes 2 and 3, and each becomes
		// one part of the version. Example: ver 0x0105 gives bytes {0,0,1,5} and the string 01.05.
		byte[] bytes = ByteBuffer.allocate(4).putInt(ver).array();

		// Padding each byte with three zero bytes makes getInt return it as unsigned 0..255
		// instead of a sign-extended negative.
		byte[] digits01 = {0,0,0,bytes[2]};
		byte[] digits02 = {0,0,0,bytes[3]};

		int firstDigit = ByteBuffer.wrap(digits01).getInt();
		int secondDigit = ByteBuffer.wrap(digits02).getInt();

		// %02d pads to two digits but never truncates, so a byte above 99 yields three digits.
		String firmwareVersion = String.format("%02d", firstDigit) + ".";
		firmwareVersion += String.format("%02d", secondDigit);

		Log.i(TAG, "-> Modbus_GetFirmwareVersion Done : "+firmwareVersion);
		return firmwareVersion;
	}

	public static int getInstrumentSerialNumber() throws Exception {
		Log.i(TAG, ">> Modbus_GetSerialNumber Start ..");

		int instrumentSerialNumber = (Integer) mAsciiMaster.getValue(SLAVE_ID, 3, ADR_INSTRUMENT_SERIAL_NUMBER ,17);

		Log.i(TAG, "-> Modbus_GetSerialNumber Done : " + instrumentSerialNumber);
		return instrumentSerialNumber;

	}

	public static int getInstrumentModel() throws Exception {
		Log.i(TAG, ">> Modbus_GetInstrumentModel Start ..");

		int instrumentModel = (Integer)  mAsciiMaster.getValue(SLAVE_ID, 3, ADR_INSTRUMENT_MODEL_NUMBER ,2);

		Log.i(TAG, "-> Modbus_GetInstrumentModel Done : "+instrumentModel);
		return instrumentModel;
	}

	public static int getInstrumentHardwareVersion() throws Exception {
		Log.i(TAG, ">> Modbus_GetHardwareVersion Start ..");

		int instrumentHardwareVersion = (Integer) mAsciiMaster.getValue(SLAVE_ID, 3, ADR_INSTRUMENT_HARDWARE_VERSION ,2);

		Log.i(TAG, "-> Modbus_GetHardwareVersion Done : "+instrumentHardwareVersion);
		return instrumentHardwareVersion;
	}

	public static String getSystemDate() throws Exception {
		Log.i(TAG, ">> Modbus_GetSystemDate Start ..");

		// The device value is taken as seconds and must arrive as a Long for this cast.
		long mDate = (Long) mAsciiMaster.getValue(SLAVE_ID, 3, ADR_SYSTEM_DATE ,4);

		Date d = new Date(mDate*1000L); // *1000 is to convert seconds to milliseconds
		String dateString = mSdf.format(d);


		Log.i(TAG, "-> Modbus_GetSystemDate Done : "+dateString);
		return dateString;
	}

	public static String setSystemDate() throws Exception {
		Log.i(TAG, ">> Modbus_SetSystemDate Start ..");

		Calendar calendar = Calendar.getInstance();
		// Adding the zone offset turns UTC epoch time into local wall-clock time, so the UTC
		// formatter shows local time. Example: an offset of +3600000 ms on 1000000000000 ms gives
		// 1000003600000, which becomes 1000003600 seconds after the division.
		long current = calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
		current /= 1000;

		Log.i(TAG, ">> Time Zone : "+calendar.getTimeZone().toString());

		// Only the low 32 bits of the seconds are sent, as four big-endian bytes.
		byte[] bytes = longToBytes(current);
		mAsciiMaster.setValue(SLAVE_ID, 3, ADR_SYSTEM_DATE ,4 ,bytes);

		Date d = new Date(current*1000L); // *1000 is to convert seconds to milliseconds
		String dateString = mSdf.format(d);

		Log.i(TAG, "-> Modbus_SetSystemDate Done : "+dateString);
		return dateString;
	}

	public static Measure getMeasure() throws Exception {
		Log.i(TAG, ">> Modbus_GetMeasure Start ..");

		// The measure block is read as raw bytes and parsed by ModbusFrameParser. Two further
		// reads then fill in the filter and hold state, so one call makes three bus transactions
		// in this order.
		byte[] bytes= (byte[]) mAsciiMaster.getValue(SLAVE_ID, 3, ADR_READ_MEASURE ,16);

		Measure m = mModbusFrameParser.parseFrameToMeasure(bytes);
		m.isFilterActivated(getFilterActivationStatus());
		m.setHoldMode(getHoldMode());

		Log.i(TAG, "-> Modbus_GetMeasure Done : " + m.toString());
		return m;
	}

	public static boolean getFilterActivationStatus() throws Exception {
		Log.i(TAG, ">> Modbus_GetFilterActivationStatus Start ..");

		int filterStatus = (Integer) mAsciiMaster.getValue(SLAVE_ID, 3, ADR_FILTER ,2);
		// Only the exact value 1 counts as activated; 0 or any other value gives false.
		boolean isFilterActivated = filterStatus == 1;

		Log.i(TAG, "-> Modbus_GetFilterActivationStatus Done : "+isFilterActivated);
		return isFilterActivated;
	}

	public static String getHoldMode() throws Exception {
		Log.i(TAG, ">> Modbus_GetHoldModeActivationStatus Start ..");

		int holdStatus = (Integer) mAsciiMaster.getValue(SLAVE_ID, 3, ADR_HOLD_MODE ,2);

		// The mapping from register value to hold-mode text is left entirely to the parser.
		String holdMode = mModbusFrameParser.retrieveHoldMode(holdStatus);

		Log.i(TAG, "-> Modbus_GetHoldModeActivationStatus Done : " + holdMode);
		return holdMode;

	}

	/**
	 * Casts to int, keeping the low 32 bits, and writes them big-endian into a new 4-byte array;
	 * for example, 258 becomes {0,0,1,2}.
	 */
	public static byte[] longToBytes(long i) {
		int in = (int) i;
		byte[] bytes = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.putInt(in);
		return bytes;
	}
}
