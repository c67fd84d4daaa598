/*
 * Serializable value holder for a phone number, Wi-Fi network details, a latitude and longitude,
 * an address, an upload type, a payment, a name and a time. Only phoneNumber has a setter; every
 * other field is read through its getter.
 */
package guestbook;

import java.io.Serializable;

public class UserNetworkData implements Serializable {

    /**
     * Changing this value or the field layout decides whether streams written by earlier
     * serialized instances can still be read.
     */
    private static final long serialVersionUID = 2L;
    private String phoneNumber;

    private String SSID;
    private String password;
    private String BSSID;
    private String security;

    private String latitude;
    private String longitude;

    private String address;
    private String city;
    private String country;

    private String uploadType;

    private String payment;

    private String name;

    private long time;

    /**
     * A new instance has every String field null and time 0, and only setPhoneNumber changes its
     * state afterwards.
     */
    public UserNetworkData(){

    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSSID() {
        return SSID;
    }

    public String getPassword() {
        return password;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String getSecurity() {
        return security;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getUploadType() {
        return uploadType;
    }

    public String getPayment() {
        return payment;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

}
