package com.mivorio.dev127586.app1073609;

/** Partial: the screen is not in the first commit; this is what its track-info helpers use. */
public class Audioplayer_1617741871_edbca31f76 extends TrackInfoActivity {
}
