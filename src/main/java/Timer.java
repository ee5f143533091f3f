/**
 * Tracks time using GameScreen's frame delay. The first tick after start or construction moves the
 * timer from idle to ticking. Each later tick subtracts the delay and stops at 0 with
 * STATE_FINISHED, or adds it when duration is 0. Ticking calls return remaining; any other state
 * is returned unchanged.
 */
public class Timer {
	
	public static final int STATE_RUNNING = 0;
	
	public static final int STATE_PAUSED = 1;
	
	public static final int STATE_DONE_NEG = -1;
	
	public static final int STATE_IDLE = -2;
	
	public static final int STATE_TICK = -3;
	
	public static final int STATE_FINISHED = -4;
	
	private int duration = 0;
	
	private int remaining = 0;
	
	private int state;
	
	public Timer() {
		state = STATE_IDLE;
	}

	public int getRemaining() {
		return remaining;
	}

	public void start( int duration, int remaining ) {
		this.duration = duration;
		this.remaining = remaining;
		state = STATE_IDLE;
	}
	
	public int tick() {
		switch( state )
		{
		case STATE_IDLE:
			break;
			
		case STATE_TICK:
			if ( 0 == duration ) { // 0の場合は経過時間を加算する
				remaining += GameScreen.getFrameDelay();
			} else {
				remaining -= GameScreen.getFrameDelay();
				// 期限が過ぎた場合は0で停止し FINISHED を返す
				if ( 0 >= remaining ) {
					remaining = 0;
					state = STATE_FINISHED;
					return state;
				}
			}
			break;
			
		default:
			return state;
		}
		// タイマー進行
		state = STATE_TICK;
		return remaining;
	}
}
