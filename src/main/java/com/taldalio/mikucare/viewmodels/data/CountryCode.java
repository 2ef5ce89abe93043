package com.taldalio.mikucare.viewmodels.data;

/**
 * Country and dialing code entry; isSelected marks the current choice in a list.
 */
public class CountryCode {
    public String country;
    public int code;
    public boolean isSelected = false;

    public CountryCode(String country, int code, boolean isSelected){
        this.country = country;
        this.code = code;
        this.isSelected = isSelected;
    }
}
