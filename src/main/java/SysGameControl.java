/**
 * Runs start-up as a two-state loop on one instance built in the static initializer.
 * dispatchDefault sets that instance up in MODE_BOOT. The next step calls boot, which initializes
 * the random generator, textures and the audio script engine, starts the script, switches to
 * MODE_END and asks to continue. The step after that calls end, which updates the audio script
 * engine once and stops.
 */
public class SysGameControl extends EventLoop
{
    public static final int MODE_BOOT = 0;

    public static final int MODE_END = 1;

    public static final int MODE_NONE = -1;

    private static SysGameControl instance;

    static {
        SysGameControl.instance = new SysGameControl();
    }

    public int step() {
        switch (this.state) {
            case MODE_BOOT: {
                // Boot continues the loop and end stops it; any other state logs and stops.
                return this.boot();
            }
            case MODE_END: {
                return this.end();
            }
            default: {
                Log.logInfo("CSysGame.ControlFunc( )　制御が外れました。");
                return STOP;
            }
        }
    }

    public int boot() {
        Log.logInfo("ブート処理" + GameScreen.getFrameCount());
        RandomGenerator.initialize();
        TextureManager.init();
        AudioScriptEngine.initialize();
        AudioScriptEngine.startScript();
        // The state switch here is what routes the following step to end.
        this.setup(this, MODE_END);
        return CONTINUE;
    }

    public int end() {
        AudioScriptEngine.updateFrame();
        return STOP;
    }

    public static void dispatchDefault() {
        SysGameControl.instance.setup(SysGameControl.instance, MODE_BOOT);
    }

    /**
     * Every index is only logged, and each call yields 0.
     */
    public int process(final int functionIndex) {
        switch (functionIndex) {
            default: {
                Log.logInfo("CSysGame.FuncCall( ) " + functionIndex);
                return 0;
            }
        }
    }
}
