/*
 * Describes one captured screenshot (comment, image path, Bluetooth name, serial number, file name
 * and capture time) and lets it pass between Android components as a Parcelable. The static
 * factory builds an instance stamped with the current time and a name derived from the Bluetooth
 * name. The parcel constructor and writeToParcel must use the same field order for a round trip to
 * restore every field.
 */
package com.ca.x1146.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Screenshot implements Parcelable {

    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Comment and Bluetooth name start as "----", so instances from the no-argument or name-only
     * constructors still print readable values; a parcel round trip replaces them with whatever
     * was written, null included.
     */
    private String comment = "----";
    private String imagepath;
    private String serialNumber;
    private String bluetoothName = "----";
    private String screenshotName;
    private Date date;

    public Screenshot() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: comment, image path, Bluetooth
     * name, screenshot name, serial number, date. Swapping any two would load values into the
     * wrong fields.
     */
    protected Screenshot(Parcel in) {
        comment = in.readString();
        imagepath = in.readString();
        bluetoothName = in.readString();
        screenshotName = in.readString();
        serialNumber = in.readString();
        // The date travels as a Serializable, so a null date is written and read back as null.
        date = (Date) in.readSerializable();
    }

    public static final Creator<Screenshot> CREATOR = new Creator<Screenshot>() {
        @Override
        public Screenshot createFromParcel(Parcel in) {
            return new Screenshot(in);
        }

        @Override
        public Screenshot[] newArray(int size) {
            return new Screenshot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeString(imagepath);
        dest.writeString(bluetoothName);
        dest.writeString(screenshotName);
        dest.writeString(serialNumber);
        dest.writeSerializable(date);
    }

    public Screenshot(String comment, String screenshotName) {
        this.comment = comment;
        this.screenshotName = screenshotName;
    }

    public Screenshot(String comment, String screenshotName, Context mContext) {
        this.comment = comment;
        this.screenshotName = screenshotName;
    }

    public Screenshot(String screenshotName) {
        this.screenshotName = screenshotName;
    }

    public Screenshot(String comment, String screenshotName, Date date) {
        this.comment = comment;
        this.screenshotName = screenshotName;
        this.date = date;
    }

    public static Screenshot generateScreenshot(String comment, String bluetoothName, String serialNumber) {

        // One Calendar reading feeds both the name suffix and the stored date, so both describe
        // the same instant; this pattern keeps slashes and colons out of the generated name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Calendar cal = Calendar.getInstance();
        String formattedDate = sdf.format(cal.getTime());
        Screenshot screenshot = new Screenshot();
        screenshot.setComment(comment);
        screenshot.setDate(cal.getTime());
        screenshot.setSerialNumber(serialNumber);
        screenshot.setBluetoothName(bluetoothName);
        bluetoothName = bluetoothName.replace(" ", "\u00A0").replace("-", "\u2011");
        screenshot.setScreenshotName(bluetoothName + "_" + formattedDate);

        return screenshot;

    }


    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImagepath() {
        return imagepath;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getScreenshotName() {
        return screenshotName;
    }

    public void setScreenshotName(String screenshotName) {
        this.screenshotName = screenshotName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        return "Screenshot{" +
                "comment='" + comment + '\'' +
                ", imagepath='" + imagepath + '\'' +
                ", serialNumber='" +serialNumber + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", screenshotName='" + screenshotName + '\'' +
                ", date=" + date +
                '}';
    }
}
