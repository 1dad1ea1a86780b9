/*
 * Translates an integer logger type code into three things: a display name, a relative image asset
 * path under device_images, and a comma-separated list of program file extensions. Each lookup is
 * a static switch that starts from its own fallback value, so a code it does not list returns that
 * fallback rather than failing. The three switches are independent and do not list the same codes,
 * so a code can have a name but no image, or a name but only the generic extension list. No state
 * is shared except the name constants.
 */
package com.calrivik.loggernetmobile;

public class DeviceSupport
{
	/**
	 * Display names returned by deviceTypeToStr; they are package-private, so code elsewhere in
	 * this package can compare against them.
	 */
	static final String DEVICE_CR10 = "CR10";
	static final String DEVICE_CR9000 = "CR9000";
	static final String DEVICE_CR9000X = "CR9000X";
	static final String DEVICE_CR7X = "CR7X";
	static final String DEVICE_21X = "21X";
	static final String DEVICE_23X = "CR23X";
	static final String DEVICE_CR23XTD = "CR23XT";
	static final String DEVICE_CR10X = "CR10X";
	static final String DEVICE_CR10XTD = "CR10XT";
	static final String DEVICE_CR10T = "CR10T";
	static final String DEVICE_CR5000 = "CR5000";
	static final String DEVICE_CR500 = "CR500";
	static final String DEVICE_CR200 = "CR200";
	static final String DEVICE_CR1000 = "CR1000";
	static final String DEVICE_CR1000X = "CR1000X";
	static final String DEVICE_CR3000 = "CR3000";
	static final String DEVICE_CR300 = "CR300";
	static final String DEVICE_CR510 = "CR510";
	static final String DEVICE_CR510PB = "CR510PB";
	static final String DEVICE_CR510TD = "CR510TD";
	static final String DEVICE_CR10XPB = "CR10XPB";
	static final String DEVICE_CR23XPB = "CR23XPB";
	static final String DEVICE_RWIS1 = "RWIS 1";
	static final String DEVICE_RWIS2 = "RWIS 2";
	static final String DEVICE_CR800 = "CR800";
	static final String DEVICE_CR6 = "CR6";
	static final String DEVICE_CRVW = "CRVW";
	static final String DEVICE_CRS541 = "CRS541";
	static final String DEVICE_UNKNOWN = "Unknown";

	/**
	 * Returns the name for a type code, e.g. 44 gives "CR1000" and 67 gives "CR1000X"; any code
	 * not listed, including negative ones, leaves the initial DEVICE_UNKNOWN in place.
	 */
	public static String deviceTypeToStr(int deviceType)
	{
		String result = DEVICE_UNKNOWN;

		switch (deviceType)
		{
			case 2:
				result = DEVICE_21X;
				break;
			case 20:
				result = DEVICE_23X;
				break;
			case 21:
				result = DEVICE_CR23XTD;
				break;
			case 42:
				result = DEVICE_CR23XPB;
				break;
			case 3:
				result = DEVICE_CR7X;
				break;
			case 54:
				result = DEVICE_CR800;
				break;
			case 60:
				result = DEVICE_CRS541;
				break;
			case 64:
				result = DEVICE_CRVW;
				break;
			case 4:
				result = DEVICE_CR10X;
				break;
			case 18:
				result = DEVICE_CR510;
				break;
			case 19:
				result = DEVICE_CR510TD;
				break;
			case 41:
				result = DEVICE_CR510PB;
				break;
			case 22:
				result = DEVICE_CR10XTD;
				break;
			case 40:
				result = DEVICE_CR10XPB;
				break;
			case 43:
				result = DEVICE_CR200;
				break;
			case 44:
				result = DEVICE_CR1000;
				break;
			case 52:
				result = DEVICE_CR3000;
				break;
			case 8:
				result = DEVICE_CR5000;
				break;
			case 5:
				result = DEVICE_CR500;
				break;
			case 63:
				result = DEVICE_CR6;
				break;
			case 6:
				result = DEVICE_CR10T;
				break;
			case 1:
				result = DEVICE_CR10;
				break;
			case 53:
				result = DEVICE_CR9000X;
				break;
			case 67:
				result = DEVICE_CR1000X;
				break;
			case 66:
				result = DEVICE_CR300;
				break;
			case 7:
				result = DEVICE_CR9000;
				break;
			case 58:
				result = DEVICE_RWIS1;
				break;
			case 57:
				result = DEVICE_RWIS2;
				break;
		}

		return result;
	}

	/**
	 * Returns a path relative to the app's assets or resources root, e.g. 52 gives
	 * "device_images/cr3000.png". Codes without a case, such as 58 and 57, which do have names,
	 * return the empty string, so callers must check for it before loading an image.
	 */
	public static String deviceTypeToimageFileName(int deviceType)
	{
		String result = "";

		switch (deviceType)
		{
		case 7:
			result = "device_images/cr9000.png";
			break;
		case 53:
			result = "device_images/cr9000x.png";
			break;
		case 1:
			result = "device_images/cr10.png";
			break;
		case 6:
			result = "device_images/cr10t.png";
            break;
		case 2:
			result = "device_images/21x.png";
			break;
		case 40:
			result = "device_images/cr10xpb.png";
			break;
		case 5:
			result = "device_images/cr500.png";
			break;
		case 18:
            result = "device_images/cr510.png";
            break;
		case 41:
            result = "device_images/cr510pb.png";
            break;
		case 19:
			result = "device_images/cr510td.png";
			break;
		case 4:
			result = "device_images/cr10x.png";
			break;
		case 43:
			result = "device_images/cr200.png";
			break;
		case 44:
			result = "device_images/cr1000.png";
			break;
		case 67:
			result = "device_images/cr1000x.png";
			break;
		case 52:
			result = "device_images/cr3000.png";
			break;
		case 66:
			result = "device_images/cr300.png";
			break;
		case 42:
			result = "device_images/cr23xpb.png";
			break;
		case 20:
			result = "device_images/cr23x.png";
			break;
		case 21:
			result = "device_images/cr23xtd.png";
			break;
		case 22:
			result = "device_images/cr10xtd.png";
			break;
		case 8:
			result = "device_images/cr5000.png";
			break;
		case 3:
			result = "device_images/cr7x.png";
			break;
		case 63:
			result = "device_images/cr6.png";
			break;
		case 54:
			result = "device_images/cr800.png";
			break;
		case 60:
			result = "device_images/crs451.png";
			break;
		case 64:
			result = "device_images/crvw.png";
			break;
		}

		return result;
	}

	/**
	 * Returns the program file extensions accepted for a type as one comma-separated string. Codes
	 * without a case, e.g. 4, get just ".dld". Most listed codes put their own extension in front
	 * of ".dld", e.g. 44 gives ".cr1,.dld", while 64 and 60 return a single extension with no
	 * ".dld".
	 */
	public static String deviceTypeToProgramTypes(int deviceType)
	{
		String result = ".dld";

		switch (deviceType)
		{
		case 7:
            result = ".cr9,.dld";
            break;
        case 53:
            result = ".c9x,.dld";
            break;
        case 52:
            result = ".cr3,.dld";
            break;
        case 8:
            result = ".cr5,.dld";
            break;
        case 54:
            result = ".cr8,.dld";
            break;
        case 44:
            result = ".cr1,.dld";
            break;
        case 43:
            result = ".cr2,.dld";
            break;
        case 66:
            result = ".cr300,.dld";
            break;
        case 67:
            result = ".cr1x,.dld";
            break;
        case 63:
            result = ".cr6,.dld";
            break;
        case 64:
            result = ".obj";
            break;
        case 60:
            result = ".xml";
            break;
		}

		return result;
	}
}
