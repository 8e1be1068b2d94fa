/*
 * Holds one list entry made of a title string, an isHeader flag and a Screenshot, so a reader can
 * check the flag to treat the entry either as a header or as a screenshot row. The type only
 * stores and prints these values and checks none of them.
 */
package com.ca.x1146.models;

public class DataModel  {

    private String headerTitle;
    private boolean isHeader;
    private Screenshot screenshot;



    public DataModel() {
    }

    public DataModel(String headerTitle, boolean isHeader, Screenshot screenshot) {
        this.headerTitle = headerTitle;
        this.isHeader = isHeader;
        this.screenshot = screenshot;
    }

    /**
     * Leaves isHeader at its default of false, so entries built through this constructor count as
     * non-header rows.
     */
    public DataModel(String headerTitle, Screenshot screenshot) {
        this.headerTitle = headerTitle;
        this.screenshot = screenshot;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public Screenshot getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(Screenshot screenshot) {
        this.screenshot = screenshot;
    }

    @Override
    public String toString() {
        return "DataModel{" +
                "headerTitle='" + headerTitle + '\'' +
                ", isHeader=" + isHeader +
                ", screenshot=" + screenshot +
                '}';
    }
}
