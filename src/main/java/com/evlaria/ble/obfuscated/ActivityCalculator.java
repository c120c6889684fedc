package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.sync.UserProfile;
import com.evlaria.ble.shine.sync.result.MinuteData;

import java.util.List;

/**
 * Distance and calories of walked minutes. The stride is the height times 0.415 for a man and
 * 0.413 for a woman; the distance is the steps times the stride; walking burns 1.036 kcal per kg
 * of body weight and per km.
 */
public class ActivityCalculator {
    private static final float STRIDE_FACTOR_MALE = 0.415f;
    private static final float STRIDE_FACTOR_FEMALE = 0.413f;
    private static final float KCAL_PER_KG_KM = 1.036f;

    /**
     * @return the kcal burnt over the minutes
     */
    public static float calories(UserProfile profile, List<MinuteData> minutes) {
        return profile.getWeight() * (distance(profile, minutes) / 1000f) * KCAL_PER_KG_KM;
    }

    /**
     * @return the meters walked over the minutes
     */
    public static float distance(UserProfile profile, List<MinuteData> minutes) {
        float stride = profile.getHeight() * (profile.getGender() == 1 ? STRIDE_FACTOR_FEMALE : STRIDE_FACTOR_MALE);
        long steps = 0;
        for (MinuteData minute : minutes) {
            steps += minute.getStep();
        }
        return steps * stride;
    }
}
