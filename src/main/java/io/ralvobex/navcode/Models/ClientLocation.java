/*
 * Holds one coordinate pair as two public doubles; the accessors named client lat and lng read and
 * write the cust fields, and toString prints both on separate lines.
 */
package io.ralvobex.navcode.Models;

public class ClientLocation {

    public double custLat;
    public double getClientLat() {
        return custLat;
    }

    public void setClientLat(double client_lat) {
        this.custLat = client_lat;
    }

    public double getClientLng() {
        return custLng;
    }

    public void setClientLng(double client_lng) {
        this.custLng = client_lng;
    }

    public double custLng;

    @Override
    public String toString() {
        return String.format("Lat : %s \n Lng : %s", custLat, custLng);
    }
}
