package com.evlaria.ble.shine.sync;

/**
 * The wearer, as the calories and distance of the synced minutes are computed for.
 * Height in meters, weight as entered by the user, gender 0 for male and 1 for female; the
 * computation does not use the age.
 */
public class UserProfile {
    private float height;
    private int weight;
    private int gender;

    public UserProfile(int age, float height, int weight, int gender) {
        this.height = height;
        this.weight = weight;
        this.gender = gender;
    }

    public float getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getGender() {
        return gender;
    }
}
