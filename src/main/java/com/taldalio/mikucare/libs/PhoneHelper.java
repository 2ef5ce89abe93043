/*
 * Normalises phone numbers with Android's PhoneNumberUtils and libphonenumber: conversion to
 * E.164, reformatting to national style, and finding the region of a number. Each method falls
 * back to its own input, or a default region, when parsing fails, so callers get a string back
 * rather than an exception.
 */
package com.taldalio.mikucare.libs;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import timber.log.Timber;

public final class PhoneHelper {

    /**
     * On Lollipop and later the platform formatter is used, and older versions parse with
     * libphonenumber. An empty region, a null platform result or a parse failure all return number
     * unchanged. E.g. ("US", "650 253 0000") gives "+16502530000".
     */
    public static String formatE164Number(String regionCallingCode, String number) {
        if (! TextUtils.isEmpty(regionCallingCode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String formatted = PhoneNumberUtils.formatNumberToE164(number, regionCallingCode);
                if (formatted != null) {
                    return formatted;
                }
            } else {
                try {
                    Phonenumber.PhoneNumber parsed;
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    parsed = phoneUtil.parse(number, regionCallingCode);
                    return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException e) {
                    Timber.e("could not format phone number: %s", e.getLocalizedMessage());
                }
            }
        }
        return number;
    }

    /**
     * Only a number that parses and passes isValidNumber is rewritten in national format. Invalid
     * or unparseable input is returned as given.
     */
    public static String formatNumber(String regionCallingCode, String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, regionCallingCode);
            boolean isValid = phoneUtil.isValidNumber(phoneNumber);
            if (isValid) {
                String formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                Timber.e("Formatted Number: %s", formatted);
                return formatted;
            } else {
                Timber.e("Invalid Number");
            }
        } catch (NumberParseException e) {
            Timber.e("NumberParseException was thrown: %s", e.getLocalizedMessage());
        }
        return phone;
    }

    /**
     * Maps the parsed country calling code back to a region code, so "+44 20 7946 0000" yields
     * "GB". A parse failure yields "US".
     */
    public static String countryCode(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryCode;
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, "");
            countryCode = phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
        } catch (NumberParseException e) {
            Timber.e("could not parse phone number: %s", e.getLocalizedMessage());
            countryCode = "US";
        }
        return countryCode;
    }
}
