/*
 * Maps a palette name and a light or dark flag to a splash style resource by switching on a
 * combined key. Eight palettes each have two variants, and anything else returns 0.
 */
package study.haru.korean;

final class HaruSplashThemes {
    private HaruSplashThemes() {}

    static int style(String palette, boolean dark) {
        // Example: style("rose", true) switches on "rose:dark"; a null palette concatenates to
        // "null:light" or "null:dark" and hits the default.
        switch (palette + (dark ? ":dark" : ":light")) {
            case "teal:light": return R.style.Haru_Splash_Teal_Light;
            case "teal:dark": return R.style.Haru_Splash_Teal_Dark;
            case "rose:light": return R.style.Haru_Splash_Rose_Light;
            case "rose:dark": return R.style.Haru_Splash_Rose_Dark;
            case "amber:light": return R.style.Haru_Splash_Amber_Light;
            case "amber:dark": return R.style.Haru_Splash_Amber_Dark;
            case "forest:light": return R.style.Haru_Splash_Forest_Light;
            case "forest:dark": return R.style.Haru_Splash_Forest_Dark;
            case "ocean:light": return R.style.Haru_Splash_Ocean_Light;
            case "ocean:dark": return R.style.Haru_Splash_Ocean_Dark;
            case "lavender:light": return R.style.Haru_Splash_Lavender_Light;
            case "lavender:dark": return R.style.Haru_Splash_Lavender_Dark;
            case "graphite:light": return R.style.Haru_Splash_Graphite_Light;
            case "graphite:dark": return R.style.Haru_Splash_Graphite_Dark;
            case "sage:light": return R.style.Haru_Splash_Sage_Light;
            case "sage:dark": return R.style.Haru_Splash_Sage_Dark;
            default: return 0;
        }
    }
}
