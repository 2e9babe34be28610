/*
 * Holds the SDK version strings and a fixed registry of two GATT profiles, one primary and one
 * secondary. Their service UUIDs drive both the scan filters and the lookup of a profile for each
 * scan result.
 */
package ble;

import ble.profile.GattProfile;
import ble.profile.PrimaryProfile;
import ble.profile.SecondaryProfile;

import java.util.Arrays;
import java.util.List;

public final class BleConfig {
    public static String versionName = "1.3";
    public static String versionCode = "13";

    /**
     * A static lookup over the two profile instances. BleManager builds its scan filters from
     * getServiceUuids, and DeviceScanCallback matches advertised UUIDs with findService.
     */
    public static class ServiceRegistry {

        private static GattProfile primaryProfile = new PrimaryProfile();
        private static GattProfile secondaryProfile = new SecondaryProfile();

        public static List<String> getServiceUuids() {
            return Arrays.asList(primaryProfile.getService(), secondaryProfile.getService());
        }

        /**
         * Matching is exact string equality, so the letter case must match getService. Any other
         * UUID returns null, and a null uuid throws NullPointerException at equals.
         */
        public static GattProfile findService(String uuid) {
            if (uuid.equals(primaryProfile.getService())) {
                return primaryProfile;
            } else if (uuid.equals(secondaryProfile.getService())) {
                return secondaryProfile;
            }

            return null;
        }

        public static boolean isPrimaryService(String service) {
            return service == primaryProfile.getService();
        }
    }
}
