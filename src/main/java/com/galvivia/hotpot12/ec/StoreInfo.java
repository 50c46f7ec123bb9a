/*
 * Holds one store's details, its distance from the user and two queue states, and can be
 * serialized and sorted. Sorting goes by zip code text, then by ID when zip codes match, with
 * stores lacking a zip code placed last. toString returns the name, so widgets that display an
 * object's string form show the store name. The constructor fills every field except the distance,
 * which stays 0 until setDistance is called.
 */
package com.galvivia.hotpot12.ec;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Serialization succeeds only if the QueueStatus objects held in both queue fields are
 * serializable as well.
 */
public class StoreInfo implements Serializable,Comparable<StoreInfo> {
    private String ID;
    private String Name;
    private String ZipCode;
    private String City;
    private String Address;
    private double Latitude;
    private double Longitude;
    private String BusinessHours;
    private String Telephone;
    private String ParkingInfo;
    private String TransportationInfo;
    private String Memo;
    /**
     * StoreAdapter shows this value as a whole number under 1000 and divides it by 1000 at or
     * above that.
     */
    private float Distance;
    private QueueStatus PersonalPotStatus;
    private QueueStatus BigPotStatus;
    private String IsQMSDevice;

    public StoreInfo(String id,
                     String name,
                     String zipcode,
                     String city,
                     String address,
                     double latitude,
                     double longitude,
                     String businessHours,
                     String telephone,
                     String parkingInfo,
                     String transportationInfo,
                     String memo,
                     String isQMSDevice) {
        ID = id;
        Name = name;
        ZipCode = zipcode;
        City = city;
        Address = address;
        Latitude = latitude;
        Longitude = longitude;
        BusinessHours = businessHours;
        Telephone = telephone;
        ParkingInfo = parkingInfo;
        TransportationInfo = transportationInfo;
        Memo = memo;
        // Both queue states start as placeholder objects rather than null, so readers such as
        // StoreAdapter can call getStatus on a fresh instance.
        PersonalPotStatus = new QueueStatus(0, 0, 0, "----");
        BigPotStatus = new QueueStatus(0, 0, 0, "----");
        IsQMSDevice = isQMSDevice;
    }

    public String getID() {
        return ID;
    }

    public void setID(String id) {
        ID = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public void setZipCode(String zipcode) {
        ZipCode = zipcode;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public String getBusinessHours() {
        return BusinessHours;
    }

    public void setBusinessHours(String businessHours) {
        BusinessHours = businessHours;
    }

    public String getTelephone() {
        return Telephone;
    }

    public void setTelephone(String telephone) {
        Telephone = telephone;
    }

    public String getParkingInfo() {
        return ParkingInfo;
    }

    public void setParkingInfo(String parkingInfo) {
        ParkingInfo = parkingInfo;
    }

    public String getTransportationInfo() {
        return TransportationInfo;
    }

    public void setTransportationInfo(String transportationInfo) {
        TransportationInfo = transportationInfo;
    }

    public String getMemo() {
        return Memo;
    }

    public void setMemo(String memo) {
        Memo = memo;
    }

    public float getDistance() {
        return Distance;
    }

    public void setDistance(float distance) {
        Distance = distance;
    }

    public QueueStatus getPersonalPotStatus() {
        return PersonalPotStatus;
    }

    public void setPersonalPotStatus(QueueStatus personalPotStatus) {
        PersonalPotStatus = personalPotStatus;
    }

    public QueueStatus getBigPotStatus() {
        return BigPotStatus;
    }

    public void setBigPotStatus(QueueStatus bigPotStatus) {
        BigPotStatus = bigPotStatus;
    }

    public String getIsQMSDevice() {
        return IsQMSDevice;
    }

    public void setIsQMSDevice(String isQMSDevice) {
        IsQMSDevice = isQMSDevice;
    }

    @Override
    public String toString() {
        return Name;
    }

    @Override
    public int compareTo(@NonNull StoreInfo storeInfo) {
        // A store with no zip code sorts after every store that has one, and two stores without
        // one compare as equal, so a stable sort such as Collections.sort keeps those in their
        // input order.
        if(getZipCode() == null || storeInfo.getZipCode() == null) {
            return (getZipCode() == null ? 1 : 0) - (storeInfo.getZipCode() == null ? 1 : 0);
        }

        // With equal zip codes and both IDs present, the IDs decide; equal zip codes with a
        // missing ID compare as 0. Zip codes compare as text, so 1000 sorts before 200, and two
        // stores with zip 100 and IDs A and B give a negative result.
        return (getZipCode().equals(storeInfo.getZipCode()) && getID() != null && storeInfo.getID() != null) ? getID().compareTo(storeInfo.getID()) : getZipCode().compareTo(storeInfo.getZipCode());
    }
}
