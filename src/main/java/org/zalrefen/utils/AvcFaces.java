/*
 * Static lookup between emoticon text codes and drawable resource ids. face_str and face_img are
 * parallel arrays of 60 entries each, so index i names the same face in both. getFace(String)
 * finds that index, and getFace(int) and getFaceStr(int) read either side of it.
 */
package org.zalrefen.utils;

import org.zalrefen.R;

public class AvcFaces {
	/**
	 * Entry order must match face_img exactly; inserting or removing one code moves every later
	 * code onto the wrong image.
	 */
	static String[] face_str = {
			"/:)", "/:%)", "/:~)", "/:+", "/:P", "/:O", "/:'(",
			"/:D", "/:$", "/):@", "/;P", "/;D", "/:S", "/8-v", "/:-O",
			"/:#", "/:*", "/:(", "/:Zz", "/:Q", "/8-)", "/:-/", "/:-(",
			"/%-O", "/{G}", "/{A}", "/{aa}", "/{P}", "/{B}", "/{J}", "/{S}", "/{H}",
			"/{Film}", "/{Home}",  "/{Star}",  "/{%}",  "/{Pr}",  "/{db}", "/{Key}",
			"/{Cool}", "/{Disk}", "/{e}", "/{PC}", "/{O}", "/{/}", "/{\\}",
			"/{X}", "/{d}", "/{C}", "/{RF}", "/{WF}", "/{DF}", "/{W}", "/{M}",
			"/{Dog}", "/{L}", "/{T}", "/{F}", "/{New}", "/{i}"
	};

	static int[] face_img = {
			R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005, R.drawable.f006, R.drawable.f007,
			R.drawable.f008, R.drawable.f009, R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015,
			R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023,
			R.drawable.f024, R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030,
			R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035,R.drawable.f036, R.drawable.f037,
			R.drawable.f038, R.drawable.f039, R.drawable.f040,R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044,
			R.drawable.f045, R.drawable.f046, R.drawable.f047, R.drawable.f048, R.drawable.f049, R.drawable.f050, R.drawable.f051,
			R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055, R.drawable.f056, R.drawable.f057, R.drawable.f058,
			R.drawable.f059, R.drawable.f060
	};

	/**
	 * Returns the live array rather than a copy, so a caller that writes into it changes the table
	 * for every user.
	 */
	public static int[] getFaces(){
		return face_img;
	}

	/**
	 * Returns a table position, not a drawable id, or -1 when no code matches exactly. A null
	 * faceStr throws NullPointerException. Pass the result to getFace(int) to get the image.
	 */
	public static int getFace(String faceStr){
		int faceNum = -1;
		for(int i = 0, l = face_str.length; i < l; i++){
			if(faceStr.equals(face_str[i]))   {
				faceNum = i;
				break;
			}
		}
		return faceNum;
	}

	/**
	 * index must be between 0 and getCount()-1; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getFace(int index) {
		return face_img[index];
	}

	public static int getCount(){
		return face_img.length;
	}

	public static String getFaceStr(int index) {
		return face_str[index];
	}
}
