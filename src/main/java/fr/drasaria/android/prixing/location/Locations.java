/*
 * Wraps a Location in a subclass whose mutators throw UnsupportedOperationException once
 * construction is done. Code handed the wrapper can read it through the inherited getters but not
 * change it through the overridden setters.
 */
package fr.drasaria.android.prixing.location;

import android.location.Location;
import android.os.Bundle;

public final class Locations {

    private Locations() { }

    public static Location unmodifiableLocation(final Location location) {
        return new UnmodifiableLocation(location);
    }

    private static class UnmodifiableLocation extends Location {

        /**
         * Still false while super(location) runs, since the constructor body sets it only
         * afterwards; any overridden mutator the superclass constructor calls, such as set,
         * therefore reaches Location instead of throwing.
         */
        private boolean mIsInitialized;

        public UnmodifiableLocation(final Location location) {
            super(location);
            mIsInitialized = true;
        }

        /**
         * Every override below follows this pattern: throw once initialized, otherwise delegate to
         * Location, which can only happen during construction.
         */
        @Override
        public void removeAccuracy() {
            if (mIsInitialized) {
                oops();
            } else {
                super.removeAccuracy();
            }
        }

        @Override
        public void removeAltitude() {
            if (mIsInitialized) {
                oops();
            } else {
                super.removeAltitude();
            }
        }

        @Override
        public void removeBearing() {
            if (mIsInitialized) {
                oops();
            } else {
                super.removeBearing();
            }
        }

        @Override
        public void removeSpeed() {
            if (mIsInitialized) {
                oops();
            } else {
                super.removeSpeed();
            }
        }

        @Override
        public void reset() {
            if (mIsInitialized) {
                oops();
            } else {
                super.reset();
            }
        }

        /**
         * set copies a whole Location, so blocking it keeps another location from replacing every
         * field at once.
         */
        @Override
        public void set(Location l) {
            if (mIsInitialized) {
                oops();
            } else {
                super.set(l);
            }
        }

        @Override
        public void setAccuracy(float accuracy) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setAccuracy(accuracy);
            }
        }

        @Override
        public void setAltitude(double altitude) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setAltitude(altitude);
            }
        }

        @Override
        public void setBearing(float bearing) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setBearing(bearing);
            }
        }

        @Override
        public void setExtras(Bundle extras) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setExtras(extras);
            }
        }

        @Override
        public void setLatitude(double latitude) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setLatitude(latitude);
            }
        }

        @Override
        public void setLongitude(double longitude) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setLongitude(longitude);
            }
        }

        @Override
        public void setProvider(String provider) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setProvider(provider);
            }
        }

        @Override
        public void setSpeed(float speed) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setSpeed(speed);
            }
        }

        @Override
        public void setTime(long time) {
            if (mIsInitialized) {
                oops();
            } else {
                super.setTime(time);
            }
        }

        /**
         * Shared by every guarded mutator so all of them fail with the same exception and message.
         */
        private void oops() {
            throw new UnsupportedOperationException("An unmodifiable Location cannot be modified");
        }

    }

}
