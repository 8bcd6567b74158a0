/*
 * Three fixed tone-mode constants, each one shared instance compared by identity. The protected
 * constructor lets subclasses add more.
 */
package app.order3;

public class ToneMode {

    public static final ToneMode WITH_TONE_MARK = new ToneMode("WITH_TONE_MARK");

    public static final ToneMode WITHOUT_TONE = new ToneMode("WITHOUT_TONE");

    public static final ToneMode WITH_TONE_NUMBER = new ToneMode("WITH_TONE_NUMBER");

    private String name;

    protected ToneMode(String name){
        this.name = name;
    }
}
