/**
 * Keeps a fixed pool of four track objects that the static initializer creates. Each constructor
 * call registers its object in sTracks at the next index, so getTrack returns the n-th track, or
 * null for indexes outside 0 to 3. The loop counter and play flag are static and shared by all
 * tracks. playTrack either resets that counter for the same name or goes through playNamed.
 * playNamed prints the name via playSoundName and then calls startFade to set the counter and
 * flag.
 */
public class AudioTrack
{
    public static final int MAX_TRACKS = 4;

    private static volatile int sNumTracks = 0;
    private static volatile AudioTrack[] sTracks = new AudioTrack[MAX_TRACKS];

     private volatile  int _this_track;
     private volatile  int _max_value;
     private static volatile int _cur_value;
     private volatile  int _timer_count = 0;
     private static volatile boolean _play_flag;
     private volatile  String _cur_name;

     private volatile  AudioTrack _next_trk;

    static
    {
        // each constructor call registers itself in sTracks
        new AudioTrack();
        new AudioTrack();
        new AudioTrack();
        new AudioTrack();
    }

     public static AudioTrack getTrack(int n)
    {
        if (0 > n) return null;
        if (MAX_TRACKS <= n) return null;
        return sTracks[n];
    }

    public static AudioTrack findFreeTrack()
    {
        AudioTrack p_trk = null;

        for (int i = 0; i < MAX_TRACKS; i++)
        {
            // isPlaying returns false, so this picks the first track.
            if (sTracks[i].isPlaying() == false)
            {
                p_trk = sTracks[i];
                break;
            }
        }

        return p_trk;
    }

     public AudioTrack()
    {
        // A fifth constructor call logs an error and registers nothing, leaving that object out of
        // sTracks.
        if (sNumTracks >= MAX_TRACKS)
        {
            Log.logError("CAudio Error! Over Max Track");
            return;
        }

        _max_value = 100;  // default
        _cur_value = 0;
        _timer_count = 0;
        _play_flag = false;
        _cur_name = null;
        _next_trk = null;

        _this_track = sNumTracks;
        sTracks[_this_track] = this;
        sNumTracks++;

        Log.logInfo("CAudio Create Track " + sNumTracks);
    }

    public boolean isPlaying() {  return false;  }

    public void updateVolume() { if (0 == _cur_value) return; }
    public void reset() { }

    public void onTick(int total_tick)
    {
    }

    public void setNextTrack(AudioTrack p_trk)
    {
        _next_trk = p_trk;
    }

    public void setMasterVolume(int value)
    {
        int vol = value;
        DrawUtil.playClip( vol);
     }

    public boolean playSoundName(String name)
    {

        boolean ret = true;
        System.out.println("sound = " + name);
        return ret;
      }

    public static  boolean startFade(int loopNum) 
    {
         _cur_value = loopNum;
        if (_cur_value < 0)
        {
            _cur_value = 0;
        }

        // The count is clamped at zero and then decremented. Example: 3 gives 2, while -1 or 0
        // both give -1.
        _cur_value--;
        _play_flag = true;
        return true;
    }

    public boolean playNamed(String name, int loopNum)
    {
        if( name.equals(_cur_name)  && true == _play_flag)
        {
            // same
            return false;
        }

        if (false == playSoundName(name))
        {
            return false;
        }

        return startFade(loopNum);
    }

    public boolean playTrack(String name) 
    {
        if (0 == _max_value)
        {
           return false;
        }
       if (name.equals(_cur_name))
        {
            // same
            _cur_value = 1;
            _cur_value--;
            _play_flag = true;
        }
        else
        {
            if (false == playNamed(name, 1))
            {
                return false;
            }
        }

        return true;
    }

    public void stopTrack()
    {
        // The flag and counter are static, so stopping any one track clears them for every track.
        _play_flag = false;
        _cur_value = 0;
    }
}
