/**
 * Keeps a static table of at most 64 reference-counted images. loadTexture shares an image by file
 * name and raises its count, while createTexture always adds an unnamed blank image. release
 * lowers the count and, at zero, clears the image and shifts later entries down so slots 0 to
 * count-1 stay filled. init must run before any other call, and shutdown drops the table.
 */
public abstract class TextureManager {
	public static final int GLOBAL_FLAG_PREFIX = 64;
	
	private static PacketBuffers[] textures;
	private static int count;
	private static int maxCount;
	
	/**
	 * For each slot, holds the count at the time its entry was added; it moves with the entry and
	 * is used only in log text.
	 */
	private static int[] ids;
	
	
	public static boolean init(){
		textures = new PacketBuffers[64];
		maxCount = 64;
		count = 0;
		ids = new int[64];
		
		return true;
	}
	
	
	public static void shutdown(){
		releaseAll();
		textures = null;
		maxCount = 0;
	}
	
	
	public static ImageHolder loadTexture(byte[] name){
		PacketBuffers p = null;
		int hit = -1;
		
		// A full table refuses a new name; a name already loaded is still shared below.
		if(count >= maxCount && -1 == findTextureIndex(name)){
			Log.logError("CTexture.Create " + "\u3053\u308c\u4ee5\u4e0a\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\u7ba1\u7406\u9650\u754c:" + maxCount);
			return null; 
		}
		
		if( -1 != (hit = findTextureIndex(name)) ){
			// Each load of the same name needs a matching release.
			textures[hit].refCount++;
			return textures[hit].image;
		}
		
		
		p = new PacketBuffers();
		// A missing file is only logged; the entry is still stored and counted.
		p.fileData = ResourceLoader.loadFile(CStrings.fromCString(name));
		p.image = new ImageHolder(p.fileData);
		if(null == p.fileData){
			Log.logError("ERROR!! CTexture.Create " + CStrings.fromCString(name));
		}
		
		p.name = name;
		p.tail = null;
		p.refCount = 1;
		
		textures[count] = p;
		ids[count] = count;
		
		count++;
		Log.logInfo("CTextureMgr \u78ba\u4fdd\u6570\u3000" + count + " \u78ba\u4fdd\uff29\uff24\u3000" + ids[count-1]);
		return p.image; 
	}

	
	public static ImageHolder createTexture(int width, int height){
		PacketBuffers p = null;
		
		if(count >= maxCount){
			Log.logError("\u3053\u308c\u4ee5\u4e0a\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\u6700\u5927\u7ba1\u7406\u6570:" + maxCount);
			return null; 
		}
		
		p = new PacketBuffers();
		p.name = null;
		p.fileData = null;
		p.tail = null;
		p.refCount = 1;
		p.image = new ImageHolder(width, height);
		
		textures[count] = p;
		ids[count] = count;

		count++;
		Log.logInfo("CTextureMgr \u78ba\u4fdd\u6570\u3000" + count + " \u78ba\u4fdd\uff29\uff24\u3000" + ids[count-1]);

		return p.image; 
	}
	
	/**
	 * Unknown or null images are ignored. Example with three entries: releasing index 0 at a count
	 * of one lowers count to 2, moves entries 1 and 2 into slots 0 and 1, and nulls slot 2.
	 */
	public static void release(ImageHolder texture){
		int hit = -1;
		
		hit = findTextureIndexOf(texture);
		if( -1 == hit ) return;
		
		textures[hit].refCount--;
		if( 0 < textures[hit].refCount ) return;
		
		textures[hit].image.clear();
		textures[hit].name = null;
		textures[hit].fileData = null;
		textures[hit].tail = null;
		textures[hit].image = null;
		
		count--;
		Log.logInfo("CTextureMgr Release\u3000" + count + "\u3000\u89e3\u653e\uff29\uff24\u3000" + ids[hit]);

		int i;
		for(i = hit; i < count; ++i){
			textures[i] = textures[i + 1];
			ids[i] = ids[i+1];
		}
		textures[i] = null;
	}

	/**
	 * Clears every image regardless of its reference count.
	 */
	public static void releaseAll(){
		for(int i = count - 1; i >=0; i--){
			textures[i].image.clear();
			textures[i].name = null;
			textures[i].fileData = null;
			textures[i].tail = null;
			textures[i].image = null;
			textures[i] = null;
		}
		count = 0;
	}


	/**
	 * Scans from the newest entry down and returns the first slot whose name matches, or -1 for a
	 * null name or no match.
	 */
	public static int findTextureIndex(byte[] name){
		if( null == name) { return -1; }
		
		for(int i = count - 1; i >= 0; i--){
			if( 0 == CStrings.compareCStr(name, textures[i].name) ){
				return i;
			}
		}
		
		return -1;
	}
	
	public static int findTextureIndexOf(ImageHolder texture){
		if( null == texture) { return -1; }
		
		for(int i = count - 1; i >= 0; i--){
			if( texture == textures[i].image ){
				return i;
			}
		}
		
		return -1;
	}
}
