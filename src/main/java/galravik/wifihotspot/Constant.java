package galravik.wifihotspot;

/**
 * Each getter returns a fixed string for any argument, including null.
 */
public class Constant {
	public static String getBlock(String a){
		return "block";	
	}
	public static String getLog(String a){
		return "log";
	}
}
