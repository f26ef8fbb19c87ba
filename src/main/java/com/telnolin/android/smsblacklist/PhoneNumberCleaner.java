package com.telnolin.android.smsblacklist;

final class PhoneNumberCleaner {
    private PhoneNumberCleaner() {
        super();
    }

    /**
     * @param phoneNumber The phone number. Can be null.
     * @return The phone number without any non-digit characters (except the character '+'). If the given string is null,
     * an empty string is returned.
     */
    static String getCleanedPhoneNumber(String phoneNumber) {
        // For example, "+43 (664) 123-4567" becomes "+436641234567". Null gives "", never null.
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^\\d^+]", "");
    }
}
