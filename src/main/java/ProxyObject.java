/**
 * Binds a ScheduledItem to a fixed function id, so invokeTarget calls target.process(functionId).
 * With no target, or a null one, the proxy targets itself, and its own process only logs the id
 * and returns it.
 */
class ProxyObject extends ScheduledItem {
	public ScheduledItem target;
	public int functionId;
	
	public int process(int commandId){
		Log.logInfo("CProxyObject.FuncCall( " + commandId + " )\u3000\u3053\u306e\u95a2\u6570\u306f\u30c0\u30df\u30fc\u3067\u3059\u3002");
		return commandId;
	}
	
	public ProxyObject(){
		target = this;
		functionId = -1; 
	}
	
	public ProxyObject(ScheduledItem target, int functionId){
		this.target = target;
		this.functionId = functionId;
		
		if( null == this.target ){
			Log.logInfo("CProxyObject \u51e6\u7406\u306e\u4f9d\u983c\u8005\u304c\u3044\u307e\u305b\u3093\u3002\u30c0\u30df\u30fc\u9077\u79fb\u3057\u307e\u3059\u3002");
			this.target = this;
		}
	}
	
	public int invokeTarget(){
		return target.process(functionId);
	}
}
