/*
 * Location subclass that adds floor, floor description, an in-map flag and a coordinate system. It
 * is filled from a JSON object sent by the web page and written out as a smaller JSON object.
 * setJSONObject reads lat with lon or lng plus optional keys, then stamps the current time. toJSON
 * emits only floor, coordinates, bearing, time and provider.
 */
package com.alveno.websdk.model;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class AlveNoLocation extends Location {
    public static final String BEACON_PROVIDER = "ibeacon";
    public static final String JS_BRIDGER_PROVIDER = "jsBridge";
    static String TAG = AlveNoLocation.class.getSimpleName();
    private String floor;
    private String floorDescription;
    private Boolean inThisMap;
    private String coordSystem;

    public AlveNoLocation(Location l) {
        super(l);
    }

    public AlveNoLocation(String provider) {
        super(provider);
    }

    /**
     * Needs lat and one of lon or lng. If either is missing or not numeric, JSONException is
     * thrown and rethrown as RuntimeException, and any fields already set stay changed. Optional
     * keys are read only when present, so absent ones keep their earlier values.
     */
    public void setJSONObject(JSONObject json){
        if(json == null) return;
        try{
            setLatitude(json.getDouble("lat"));
            String lon = "lon" ;
            // lon wins when both keys exist; with neither, getDouble("lng") throws.
            if(!json.has(lon)) lon = "lng";
            setLongitude(json.getDouble(lon));

            if(json.has("coordSystem")){
                setCoordSystem(json.getString("coordSystem"));
            }

            if(json.has("floor")){
                setFloor(json.getString("floor"));
            }

            if(json.has("floorDesc")){
                setFloorDescription(json.getString("floorDesc"));
            }

            if(json.has("isInThisMap")){
                setInThisMap(json.getBoolean("isInThisMap"));
            }

            if (json.has("bearing")) {
                setBearing((float)json.getDouble("bearing"));
            }

            // The time is always the moment of parsing, never a value taken from the JSON.
            setTime(System.currentTimeMillis());

        } catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getFloorDescription() {
        return floorDescription;
    }

    public void setFloorDescription(String floorDescription) {
        this.floorDescription = floorDescription;
    }

    public Boolean getInThisMap() {
        return inThisMap;
    }

    public void setInThisMap(Boolean inThisMap) {
        this.inThisMap = inThisMap;
    }

    public String getCoordSystem() {
        return coordSystem;
    }

    public void setCoordSystem(String coordSystem) {
        this.coordSystem = coordSystem;
    }

    @Override
    public String toString() {
        return "{" +
                "provider:" + getProvider() +
                ", time=" + getTime() +
                ", floor='" + floor +
                ", longitude=" + getLongitude() +
                ", latitude=" + getLatitude() +
                ", bearing=" + getBearing() +
                '}';
    }

    public JSONObject toJSON(){
        try{
            JSONObject json = new JSONObject();
            // Null floor and null provider are left out rather than written as JSON null.
            if(floor != null)
                json.put("floor", floor);
            json.put("longitude", getLongitude());
            json.put("latitude", getLatitude());
            json.put("bearing", getBearing());
            json.put("time", getTime());

            if(getProvider() != null)
                json.put("provider", getProvider());
            return json;
        } catch (JSONException e){
            // The caller gets null instead of a partly filled object if any put fails.
            return null;
        }


    }
}
