/**
 * Script commands for system services: quitting, save and load, opening a browser or downloading a
 * URL, key bindings, timed waits, sound and other AudioScriptEngine calls, and stored pictures.
 * parseOnce sets unsetMask and runs the handler at index, the command's position in commandNames;
 * each handler checks argCount and logs an error on a mismatch. execute sets state: SAVE and LOAD
 * give 2, CONNECT polls the static pendingResource download, WAITTIME counts down, and every other
 * command gives 3. CONNECT, SAVEMYPICTURE and LOADMYPICTURE write a number into the script
 * variable named by path, a global one when the name starts with '@'.
 */
public class SystemEffect extends ScriptCommand
{
	// Commands
	private static final int cmdGameEnd=0;
	private static final int cmdSetFileSystem=1;
	private static final int cmdSave=2;
	private static final int cmdLoad=3;
	private static final int cmdBrowse=4;
	private static final int cmdConnect=5;
	private static final int cmdClearCache=6;
	private static final int cmdSetKeyOperate=7;
	private static final int cmdClearKeyOperate=8;
	private static final int cmdWaitTime=9;
	private static final int cmdSetVolume=10;
	private static final int cmdSoundPack=11;
	private static final int cmdPlayBgm=12;
	private static final int cmdStopBgm=13;
	private static final int cmdPlaySe=14;
	private static final int cmdStopSe=15;
	private static final int cmdSetSoftLabel=16;
	private static final int cmdClearSoftLabel=17;
	private static final int cmdSetVibrate=18;
	private static final int cmdVibration=19;
	private static final int cmdStopVibration=20;
	private static final int cmdCreateResourceSlot=21;
	private static final int cmdSetResource=22;
	private static final int cmdSaveMyPicture=23;
	private static final int cmdLoadMyPicture=24;

	// Attributes
	public static byte[][] commandNames={
		"[GAMEEND]\0".getBytes(),
		"[SETFILESYSTEM]\0".getBytes(),
		"[SAVE]\0".getBytes(),
		"[LOAD]\0".getBytes(),
		"[BROWSE]\0".getBytes(),
		"[CONNECT]\0".getBytes(),
		"[CLEARCACHE]\0".getBytes(),
		"[SETKEYOPERATE]\0".getBytes(),
		"[CLEARKEYOPERATE]\0".getBytes(),
		"[WAITTIME]\0".getBytes(),
		"[SETVOLUME]\0".getBytes(),
		"[SOUNDPACK]\0".getBytes(),
		"[PLAYBGM]\0".getBytes(),
		"[STOPBGM]\0".getBytes(),
		"[PLAYSE]\0".getBytes(),
		"[STOPSE]\0".getBytes(),
		"[SETSOFTLABEL]\0".getBytes(),
		"[CLEARSOFTLABEL]\0".getBytes(),
		"[SETVIBRATE]\0".getBytes(),
		"[VIBRATION]\0".getBytes(),
		"[STOPVIBRATION]\0".getBytes(),
		"[CREATERESOURCESLOT]\0".getBytes(),
		"[SETRESOURCE]\0".getBytes(),
		"[SAVEMYPICTURE]\0".getBytes(),
		"[LOADMYPICTURE]\0".getBytes()		
	};

	/**
	 * Static, so only one download is tracked: connect stores it here, and execute polls it until
	 * it settles, then writes the result and clears it. A later CONNECT replaces the reference.
	 */
	private static HttpDownloader pendingResource;
	/**
	 * Name of the variable that receives a result; connect, saveMyPicture and loadMyPicture set
	 * it.
	 */
	private byte[] path;
	private byte[] buffer;
	private int resultCode=0; 
	/**
	 * Remaining wait, in the units of GameScreen.getFrameDelay; only setWaitTime assigns it.
	 */
	private int waitFrames;

	// Operations
	public int getClassId() { return flagSystemBase; }
	public byte[][] getNames() { return commandNames; }

	// Constructor
	public SystemEffect()
	{
	}

	public SystemEffect(int index, TextFile source, int nameMode)
	{
		super(index, source, nameMode);
	}

	// Execution
	protected void parseOnce()
	{
		unsetMask=0x7FFFFFFF;
		switch (index) {
		// Quitting happens during parsing, not in execute.
		case cmdGameEnd: CApplet.quit(); break;
		case cmdSetFileSystem: setFileSystem(); break;
		case cmdSave: save(); break;
		case cmdLoad: load(); break;
		case cmdBrowse: browse(); break;
		case cmdConnect: connect(); break;
		case cmdClearCache: clearCache(); break;
		case cmdSetKeyOperate: setKeyOperate(); break;
		case cmdClearKeyOperate: clearKeyOperate(); break;
		case cmdWaitTime: setWaitTime(); break;
		case cmdSetVolume: setVolume(); break;
		case cmdSoundPack: setSoundPack(); break;
		case cmdPlayBgm: playSound(0); break;
		case cmdStopBgm: stopSound(0); break;
		case cmdPlaySe: playSound(1); break;
		case cmdStopSe: stopSound(1); break;
		case cmdSetSoftLabel: setSoftLabel(); break;
		case cmdClearSoftLabel: clearSoftLabel(); break;
		case cmdSetVibrate: setVibrate(); break;
		case cmdVibration: vibrate(); break;
		case cmdStopVibration: stopVibration(); break;
		case cmdCreateResourceSlot: createResourceSlot(); break;
		case cmdSetResource: setResource(); break;
		case cmdSaveMyPicture: saveMyPicture(); break;
		case cmdLoadMyPicture: loadMyPicture(); break;
		}
	}

	protected void execute()
	{
			switch (index) {
			case cmdSave: case cmdLoad: state=2; break;
			case cmdConnect:
				if (pendingResource!=null) {
					// Downloader state 2 keeps this command at state 1 and returns, leaving
					// pendingResource in place to be polled again. State 3 appends the downloaded
					// bytes to the soft data with result 1, and any other state gives 0.
					switch (pendingResource.getState()) {
					case 2: state=1; return;
					case 3: AudioScriptEngine.appendSoftData(pendingResource.getData(), pendingResource.getData().length); resultCode=1; break;
					default: resultCode=0;
					}
					// The result goes to a global variable when path starts with '@' and to a
					// local one otherwise; the downloader is then reset and dropped.
					if (path[0]=='@') AudioScriptEngine.getGlobalVars().setNumber(path, resultCode);
					else AudioScriptEngine.getLocalVars().setNumber(path, resultCode);
					pendingResource.reset();
					pendingResource=null;
				}
				// Without a pending download, as after an argument-count error, CONNECT finishes
				// at once.
				state=3;
				break;
			case cmdWaitTime:
				// Counts down by the frame delay: 1000 with a delay of 50 ends after 20 calls.
				// A press of FIRE also ends the wait early.
				waitFrames-=GameScreen.getFrameDelay();
				if (waitFrames<=0) state=2;
				else if ((InputState.getPressedState()&InputState.BUTTON_FIRE)!=0) state=2;
				else state=1;
				break;

			default: state=3;
			}
	}

	private void setFileSystem()
	{
		switch (argCount) {
		case 3:
			AudioScriptEngine.setSlotSizes(readFileId(1), readIntArg(2), readIntArg(3));
			break;
		default: logArgCountError();
		}
	}

	private void save()
	{
		switch (argCount) {
		case 1: AudioScriptEngine.scheduleCollect(readFileId(1), 0); break;
		case 2: AudioScriptEngine.scheduleCollect(readFileId(1), readIntArg(2)); break;
		default: logArgCountError();
		}
	}

	private void load()
	{
		switch (argCount) {
		case 1: AudioScriptEngine.scheduleRestore(readFileId(1), 0); break;
		case 2: AudioScriptEngine.scheduleRestore(readFileId(1), readIntArg(2)); break;
		default: logArgCountError();
		}
	}

	private void browse()
	{
		switch (argCount) {
		case 1:
			byte[] url=readStringArg(1);
			// A URL that contains httpPrefix nowhere is treated as relative and appended to the
			// current URL; the check looks at every position, not just the start.
			if (CStrings.indexOfBytes(url, httpPrefix)==-1) 
				url=CStrings.cstrConcat(CStrings.toCString(CApplet.getCurrentUrl()), url);
			HttpDownloader.openBrowser(CStrings.fromCString(url));
			break;
		default: logArgCountError();
		}
	}

	private void connect()
	{
		switch (argCount) {
		case 2:
			byte[] url=readStringArg(1);
			path=readStringArg(2);
			if (CStrings.indexOfBytes(url, httpPrefix)==-1) 
				url=CStrings.cstrConcat(CStrings.toCString(CApplet.getCurrentUrl()), url);
			pendingResource=new HttpDownloader();
			pendingResource.start(CStrings.fromCString(url));
			break;
		default: logArgCountError();
		}
	}

	private void clearCache()
	{
		switch (argCount) {
		case 0: AudioScriptEngine.clearSoftData(); break;
		default: logArgCountError();
		}
	}

	private void setKeyOperate()
	{
		SceneContext scene=AudioScriptEngine.getCurrentScript();
		int i=1;
		switch (argCount) {
		// Four arguments name the target script first and fall through; three bind on the current
		// script. The remaining arguments are a key code, a jump target and a string.
		case  4: scene=AudioScriptEngine.findScript(readStringArg(i++));
		case  3:
			int key=readKeyCode(i++);
			int index=readCallJump(i++);
			byte[] arg=readStringArg(i);
			scene.getKeys().addControl(key, index, arg);
			break;
		default: logArgCountError();
		}
	}

	private void clearKeyOperate()
	{
		SceneContext scene=AudioScriptEngine.getCurrentScript();
		int i=1;
		switch (argCount) {
		// With no argument every binding of the current script is cleared; one or two arguments
		// remove a single key code, from a named script when two are given.
		case  0: scene.getKeys().reset(); break;
		case  2: scene=AudioScriptEngine.findScript(readStringArg(i++));
		case  1:
			int key=readKeyCode(i);
			scene.getKeys().removeControl(key);
			break;
		default: logArgCountError();
		}
	}

	private void setWaitTime()
	{
		switch (argCount) {
		// On a wrong count waitFrames keeps its value, which is 0 for a fresh instance, so the
		// first execute takes it below 0 and ends the wait.
		case 1: waitFrames=readIntArg(1); break;
		default: logArgCountError();
		}
	}

	private void setVolume()
	{
		switch (argCount) {
		case 1: AudioScriptEngine.setVolume(readIntArg(1)); break;
		default: logArgCountError();
		}
	}

	private void setSoundPack()
	{
		CachedNames pack=new CachedNames();
		switch (argCount) {
		case  4:
		case  3:
		case  2:
			// Argument 1 names the pack, and the rest, one to three, are its entries: with 3
			// arguments count is 2 and the names come from arguments 2 and 3.
			pack.count=argCount-1;
			pack.names=new byte[pack.count][];
			for (int i=0; i<pack.count; i++)
				pack.names[i]=readStringArg(2+i);
			AudioScriptEngine.registerSoundPack(readStringArg(1), pack);
			break;
		default: logArgCountError();
		}
	}

	private void playSound(int type)
	{
		// repeat defaults to -1 for BGM and 1 for SE; a second argument overrides either.
		int repeat=-1;
		if (0!=type) repeat=1;
		switch (argCount) {
		case  2:
			repeat=readIntArg(2);
		case  1:
			if (0==type)	AudioScriptEngine.playBgm(readStringArg(1), repeat, false);
			else			AudioScriptEngine.playSe(readStringArg(1), repeat);
			break;
		default: logArgCountError();
		}
	}

	private void stopSound(int type)
	{
		switch (argCount) {			
		case 0:
			if (0==type) AudioScriptEngine.stopBgm();
			else AudioScriptEngine.stopSe();
			break;
		default: logArgCountError();
		}
	}

	private void setSoftLabel()
	{
		switch (argCount) {			
		case 2: AudioScriptEngine.setSoftLabel(readKeyCode(1), readStringArg(2)); break;
		default: logArgCountError();
		}
	}

	private void clearSoftLabel()
	{
		switch (argCount) {			
		case 0:
			// With no argument both soft labels are cleared; one argument clears just that key's
			// label.
			AudioScriptEngine.setSoftLabel(InputState.BUTTON_SOFT_LEFT, AudioScriptEngine.nulTerminator);
			AudioScriptEngine.setSoftLabel(InputState.BUTTON_SOFT_RIGHT, AudioScriptEngine.nulTerminator);
			break;
		case 1: AudioScriptEngine.setSoftLabel(readKeyCode(1), AudioScriptEngine.nulTerminator); break;
		default: logArgCountError();
		}
	}

	private void setVibrate()
	{
		switch (argCount) {			
		case 1: AudioScriptEngine.setEnabled(readOnOff(1)); break;
		default: logArgCountError();
		}
	}

	private void vibrate()
	{
		switch (argCount) {			
		case 1: AudioScriptEngine.playTrack(readIntArg(1)); break;
		default: logArgCountError();
		}
	}

	private void stopVibration()
	{
		switch (argCount) {			
		// Requires exactly one argument, which is not read.
		case 1: AudioScriptEngine.resetPlayer(); break;
		default: logArgCountError();
		}
	}

	private void createResourceSlot()
	{
		int x=0;
		switch (argCount) {
		case  2:			
			AudioScriptEngine.setTrackState(readAccessId(1), readIntArg(2));
			break;		
		default: logArgCountError();
		}
	}

	private void setResource()
	{
		int x=0;
		byte[] src=null;
		switch (argCount) {
		// The cases fall through: three arguments add src, two add x, and one keeps x at 0 and src
		// null before saveTempData gets the access id.
		case  3: src=readStringArg(3);
		case  2: x=readIntArg(2);
		case  1:
			AudioScriptEngine.saveTempData(readAccessId(1), x, src);
		break;
		default: logArgCountError();
		}
	}


	private void saveMyPicture()
	{
		switch (argCount) {
		case 1:
			path=readStringArg(1);
			// The offset that RecordFile finds in the soft data is stored in the variable, and the
			// soft data is then cleared.
			int bufSize=RecordFile.findOffset(AudioScriptEngine.getSoftData());
			if (path[0]=='@') AudioScriptEngine.getGlobalVars().setNumber(path, bufSize);
			else AudioScriptEngine.getLocalVars().setNumber(path, bufSize);
			AudioScriptEngine.clearSoftData();
			break;
		default: logArgCountError();
		}
	}

	private void loadMyPicture()
	{
		int result=0;
		switch (argCount) {
		case 2:
			int slot=readIntArg(1);
			path=readStringArg(2);
			// result becomes 1 only when the slot has data and passThrough returns an image, which
			// is then appended to the soft data; the variable is written either way.
			byte[] data=RecordFile.createBuffer(slot);
			if (data!=null) {
				byte[] image=ResourceLoader.passThrough(data, data.length);
				if (image!=null) {
					result=1;
					AudioScriptEngine.appendSoftData(image, image.length);
				}
			}
			if (path[0]=='@') AudioScriptEngine.getGlobalVars().setNumber(path, result);
			else AudioScriptEngine.getLocalVars().setNumber(path, result);
			break;
		default: logArgCountError();
		}
	}

}
