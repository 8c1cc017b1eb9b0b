package com.google.android.gms.maps;

public final class R
{
    private R() {
    }
    
    public static final class attr
    {
        public static int ambientEnabled = 2130968620;
        public static int backgroundColor = 2130968630;
        public static int cameraBearing = 2130968651;
        public static int cameraMaxZoomPreference = 2130968652;
        public static int cameraMinZoomPreference = 2130968653;
        public static int cameraTargetLat = 2130968654;
        public static int cameraTargetLng = 2130968655;
        public static int cameraTilt = 2130968656;
        public static int cameraZoom = 2130968657;
        public static int latLngBoundsNorthEastLatitude = 2130968753;
        public static int latLngBoundsNorthEastLongitude = 2130968754;
        public static int latLngBoundsSouthWestLatitude = 2130968755;
        public static int latLngBoundsSouthWestLongitude = 2130968756;
        public static int liteMode = 2130968787;
        public static int mapColorScheme = 2130968790;
        public static int mapId = 2130968791;
        public static int mapType = 2130968792;
        public static int uiCompass = 2130968900;
        public static int uiMapToolbar = 2130968901;
        public static int uiRotateGestures = 2130968902;
        public static int uiScrollGestures = 2130968903;
        public static int uiScrollGesturesDuringRotateOrZoom = 2130968904;
        public static int uiTiltGestures = 2130968905;
        public static int uiZoomControls = 2130968906;
        public static int uiZoomGestures = 2130968907;
        public static int useViewLifecycle = 2130968909;
        public static int zOrderOnTop = 2130968922;
        
        private attr() {
        }
    }
    
    public static final class id
    {
        public static int dark = 2131296366;
        public static int follow_system = 2131296400;
        public static int hybrid = 2131296423;
        public static int light = 2131296444;
        public static int none = 2131296467;
        public static int normal = 2131296468;
        public static int satellite = 2131296491;
        public static int terrain = 2131296552;
        
        private id() {
        }
    }
    
    public static final class styleable
    {
        public static int[] MapAttrs;
        public static int MapAttrs_ambientEnabled = 0;
        public static int MapAttrs_backgroundColor = 0;
        public static int MapAttrs_cameraBearing = 0;
        public static int MapAttrs_cameraMaxZoomPreference;
        public static int MapAttrs_cameraMinZoomPreference;
        public static int MapAttrs_cameraTargetLat;
        public static int MapAttrs_cameraTargetLng;
        public static int MapAttrs_cameraTilt;
        public static int MapAttrs_cameraZoom;
        public static int MapAttrs_latLngBoundsNorthEastLatitude;
        public static int MapAttrs_latLngBoundsNorthEastLongitude;
        public static int MapAttrs_latLngBoundsSouthWestLatitude;
        public static int MapAttrs_latLngBoundsSouthWestLongitude;
        public static int MapAttrs_liteMode;
        public static int MapAttrs_mapColorScheme;
        public static int MapAttrs_mapId;
        public static int MapAttrs_mapType;
        public static int MapAttrs_uiCompass;
        public static int MapAttrs_uiMapToolbar;
        public static int MapAttrs_uiRotateGestures;
        public static int MapAttrs_uiScrollGestures;
        public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom;
        public static int MapAttrs_uiTiltGestures;
        public static int MapAttrs_uiZoomControls;
        public static int MapAttrs_uiZoomGestures;
        public static int MapAttrs_useViewLifecycle;
        public static int MapAttrs_zOrderOnTop;
        
        static {
            MapAttrs = new int[] { 2130968620, 2130968630, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130968657, 2130968753, 2130968754, 2130968755, 2130968756, 2130968787, 2130968790, 2130968791, 2130968792, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968909, 2130968922 };
            MapAttrs_backgroundColor = 1;
            MapAttrs_cameraBearing = 2;
            MapAttrs_cameraMaxZoomPreference = 3;
            MapAttrs_cameraMinZoomPreference = 4;
            MapAttrs_cameraTargetLat = 5;
            MapAttrs_cameraTargetLng = 6;
            MapAttrs_cameraTilt = 7;
            MapAttrs_cameraZoom = 8;
            MapAttrs_latLngBoundsNorthEastLatitude = 9;
            MapAttrs_latLngBoundsNorthEastLongitude = 10;
            MapAttrs_latLngBoundsSouthWestLatitude = 11;
            MapAttrs_latLngBoundsSouthWestLongitude = 12;
            MapAttrs_liteMode = 13;
            MapAttrs_mapColorScheme = 14;
            MapAttrs_mapId = 15;
            MapAttrs_mapType = 16;
            MapAttrs_uiCompass = 17;
            MapAttrs_uiMapToolbar = 18;
            MapAttrs_uiRotateGestures = 19;
            MapAttrs_uiScrollGestures = 20;
            MapAttrs_uiScrollGesturesDuringRotateOrZoom = 21;
            MapAttrs_uiTiltGestures = 22;
            MapAttrs_uiZoomControls = 23;
            MapAttrs_uiZoomGestures = 24;
            MapAttrs_useViewLifecycle = 25;
            MapAttrs_zOrderOnTop = 26;
        }
        
        private styleable() {
        }
    }
}
