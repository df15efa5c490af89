/*
 * Holds one shared view of a media server session: the logged-in client, the roles, sets and
 * devices it reports, and the chosen role and set. setMc logs in and must succeed before any
 * server call. createMainDataList then fetches roles, sets and objects, splits the objects into
 * camera and other device maps, and works out which cameras each set holds and which sets with
 * cameras each role sees. The other methods read those maps or send requests through the same
 * client (names, camera lists, events, snapshots, media URLs, PTZ commands, geo positions), each
 * blocking on its asynchronous result for a fixed timeout. The static getDeviceID and getUsername
 * identify the phone itself, and the current role, set, host and default role are static fields
 * shared alongside the singleton from getInstance.
 */
package com.alvotro.utl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvotro.AsynchResult;
import com.alvotro.Entity;
import com.alvotro.MediaClient;
import com.alvotro.Result;
import com.alvotro.cavu3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalAppContext 
{
	/**
	 * Created eagerly when the class loads; getInstance and nullContent both hand out this same
	 * object, so every caller shares the client and the cached maps.
	 */
	private static GlobalAppContext myRef = new GlobalAppContext();
	/**
	 * The current set and role, the host of the last successful login and the server's default
	 * role are static, so they sit beside the singleton's instance fields and nullContent does not
	 * reset them.
	 */
	private static String currentSetObj = null;
	private static String currentRoleObj = null;
	private static String currentSystem = ""; 
	private static String defaultSystemRole = "";
	private static  float curSrvVer = 0;
	
	private static final String TAG = "GlobalAppContext";
	/**
	 * Name of the private preferences file in which getDeviceID keeps its identifier under the key
	 * hwid.
	 */
	public static final String PREFS_NAME = "HwidPref";
	/**
	 * Number of random digits getDeviceID produces when neither the telephony ID nor ANDROID_ID is
	 * available.
	 */
	private static final int HWIDLENGTH = 10;
	
	/**
	 * Assigned only after a successful login in setMc; every server call in this class goes
	 * through it, so those calls cannot work until setMc has completed.
	 */
	private MediaClient mc = null;
	/**
	 * Role and set maps go from object key to display name; TreeMap keeps them ordered by key,
	 * which fixes the order of every list built from them.
	 */
	private TreeMap<String, String> allSystemRoles = null;
	private TreeMap<String, String> allSystemSets = null;
	/**
	 * Objects from the server as split by createMainDataList: entries whose subtype stays C are
	 * cameras here, and all others go to nonVideoDeviceList.
	 */
	private TreeMap<String, OneDevInfo> allVideoDevicesList = null;
	private TreeMap<String, OneDevInfo> nonVideoDeviceList = null;	
	/**
	 * devsForSets maps a set key to the camera keys it holds; setsForRoles maps a role key to the
	 * keys of its sets that hold at least one camera.
	 */
	private TreeMap<String, List<String>> devsForSets = null;
	private TreeMap<String, List<String>> setsForRoles = null;
	
	
	private static final int GUI = 13;
	private static final int MATRIX = 12;
	//=========================================================================
	private static final long TIMEOUTTOLOGIN = 60000;
	private GlobalAppContext()
	{
	}
	
	public static GlobalAppContext getInstance()
	{
		return myRef;
	}

	//====================================================================
	public static String getDeviceID(Context context, TelephonyManager tm)
	{
        // The stored hwid is returned as long as it has non-blank content; a whitespace-only value
        // counts as missing and is replaced.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String deviceID = prefs.getString("hwid", "");
		
		if(deviceID.trim().length() == 0)
		{        
	        // The telephony device ID comes first; a null falls through to ANDROID_ID and then to
	        // random digits.
	        deviceID = tm.getDeviceId();
			
			if ( deviceID == null ) 
			{
				try {
					// Any exception while reading ANDROID_ID is handled the same way as a null
					// value.
					deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}catch (Exception e){
					deviceID = null;
				}
				if (deviceID == null) {
					// Last resort: we generate some random set of symbols.
					Random rnd = new Random();
					deviceID = "";
					for(int i = 0; i < HWIDLENGTH; i++)
					{
						int smb;
						try{
							// nextInt(9) yields 0 to 8, so the ID is ten characters drawn from
							// those nine digits.
							smb = rnd.nextInt(9);
						}catch (Exception e1) {
							smb=0;
						}
						deviceID = deviceID + String.valueOf(smb);
					}// for

				} // if
			} // if(deviceID ...
				
           	// Whichever source supplied the ID, it is stored so later calls return the same value;
           	// commit writes synchronously before returning.
           	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString("hwid", deviceID);
        	editor.commit();			
		}
		
		
		
		return deviceID; 
	}
	
	
	public static String getUsername(Context context)
	{
		// Used when no Google account is found; built from the hardware device name.
		String name="Android " + Build.DEVICE;
			
			ArrayList<String> email = new ArrayList<String>();

			AccountManager manager = AccountManager.get(context);
			// Only accounts of type com.google count, and only the first one is used.
			Account[] accounts = manager.getAccountsByType("com.google");

			for (Account account : accounts) {
			       email.add(account.name);
			}

			if(!email.isEmpty() && email.get(0) != null)
			{
				String[] parts = email.get(0).split("@");
				if( parts.length >0 && parts[0]!=null)
					name = parts[0] + "\'s " + "Android";
			}
		
		return name;
	}	
	
	public MediaClient getMc()
	{
		return mc;
	}
	
	/**
	 * Drops only the client; the cached maps and the static role, set and host values stay as they
	 * were.
	 */
	public GlobalAppContext nullContent()
	{
		mc = null;
		return myRef;
	}
	
	public void setMc(String host, String login, String pass, short port, boolean secure, long timeOut) throws Exception
	{
		// A fresh client is built and logged in first, and the shared mc and currentSystem change
		// only once login succeeds, so a failure leaves the previous session in place.
		MediaClient mcLoc = new MediaClient(host, port, secure, timeOut);
		HashMap<String,Object> hm;
		
		// Waits up to TIMEOUTTOLOGIN, 60000 ms; a null result is taken as a timeout and a non-zero
		// error code as a rejected login.
		Result<Map<String,Object>> loginResult = mcLoc.login(login, pass).get(TIMEOUTTOLOGIN);
		if(loginResult == null)
		{
			Log.e(TAG, "Timeout Occured Exception");
			throw new Exception("Timeout Occured Exception");
		}
		else if(loginResult.error != 0)
		{
			Log.e(TAG, "Error Occured Exception: " + loginResult.errorString);
			throw new Exception("Error Occured Exception");
		}		
		
		// The login value must be a HashMap for this cast to succeed.
		hm = (HashMap<String, Object>) loginResult.value;
		try{
			// A missing DEFAULT_ROLE makes get return null and toString throw, and the catch turns
			// that into an empty default role.
			defaultSystemRole = hm.get("DEFAULT_ROLE").toString();
		}catch(Exception e1){defaultSystemRole = "";} // Default system Role Can be Absent
		
		
		mc = mcLoc;
		currentSystem = host;
	}
	//===========================================================================
	public String createMainDataList(String curSet, String curRole) throws Exception
	{
		String roleObj;
		// An empty requested role falls back to the server's default role from login; curRole must
		// not be null.
		if(!curRole.isEmpty())
		{
			roleObj = curRole;
		}
		else
		{
			roleObj = defaultSystemRole;
		}
		
		//=========================================================
		if(allSystemRoles != null)
		{
		    allSystemRoles.clear();
		}		
		allSystemRoles = new TreeMap<String,String>();
		// Each request in this rebuild waits up to 60000 ms and throws on timeout or error. Maps
		// built before the failing request then hold new data, the one being built is empty or
		// partly filled, and later ones keep their old content.
		Result<Map<String,String>> rolesGenericResult = getInstance().getMc().getRoles().get(60000);
		if( rolesGenericResult==null || rolesGenericResult.error != 0)
		{
			Log.e(TAG, "Main Data List was not created");
			
			throw new Exception("Main Data List was not created");
		}
		boolean bFoundMatch = false;
		// lastRole ends as the key the server map yields last, which becomes the fallback role.
		String lastRole=roleObj;
		for( Map.Entry<String,String> eachRole : rolesGenericResult.value.entrySet())
		{
			lastRole = eachRole.getKey();
			allSystemRoles.put(eachRole.getKey(), eachRole.getValue());
			if(roleObj.equals(eachRole.getKey()))
			{
				bFoundMatch = true;				
			}
		}
		// Requested role is unknown: fall back to the last role and drop the requested set
		if(bFoundMatch == false && allSystemRoles.size() >0)
		{
			// Example: requesting R9 when the server lists R1 and R2 selects whichever came last
			// and clears the set, so the role's first set is picked at the end. With no roles at
			// all the requested role is kept.
			roleObj = lastRole;
			curSet = "";
		}
		// currentRoleObj is set before the role's sets are known; the end of this method reads it
		// back to choose the current set.
		setCurrentRoleObj(roleObj);
		//==============================================================
		if(allSystemSets != null)
		{
			allSystemSets.clear();
		}
		allSystemSets = new TreeMap<String, String>();
		
		// Sets are requested here with a null argument and later once per role key; only this
		// first result fills allSystemSets.
		Result<Map<String, String>> setsGenericResult = getInstance().getMc().getSets( null ).get(60000);
		if( setsGenericResult==null || setsGenericResult.error!=0)
		{
			Log.e(TAG, "Main Data List was not created");
			 
			throw new Exception("Main Data List was not created");			
		}
		
		for( Map.Entry<String, String> eachSets : setsGenericResult.value.entrySet())
		{
			allSystemSets.put(eachSets.getKey(), eachSets.getValue());
		}
		//==============================================================

		if(allVideoDevicesList != null)
		{
			allVideoDevicesList.clear();
		}
		allVideoDevicesList = new TreeMap<String, OneDevInfo>();
		
		if(nonVideoDeviceList != null)
		{
			nonVideoDeviceList.clear();
		}
		nonVideoDeviceList = new TreeMap<String, OneDevInfo>();
		// Objects are requested with a null argument and every returned object is classified
		// below; the per-set requests later use set keys.
		Result<Map<String, Entity>>  objGenericResult = getInstance().getMc().getObjects( null ).get(60000);
		if( objGenericResult==null || objGenericResult.error != 0)
		{
			Log.e(TAG, "Main Data List was not created");
			 
			throw new Exception("Main Data List was not created");
			
		}
		for(Map.Entry<String, Entity> eachObj: objGenericResult.value.entrySet())
		{
			String objId = eachObj.getKey();
			// parentDomain starts as C and changes only through a subtype attribute; objDomain is
			// fixed at D, so each object enters the branch below.
			String parentDomain="C";
			String objDomain = "D";
			
			if(
					 objDomain.compareToIgnoreCase("D")==0 
					 ||objDomain.compareToIgnoreCase("X")==0
				) 
			{				
				//Default initial values;
				String name  = "Device Name";
				String location = "location";
				// Without a UDID attribute the object key itself serves as the UDID.
				String udid = ""+objId;
				String credentials = "";
				boolean pos_ctrl = false;		
				String witnesesList = "";
				String vae_active = "";
				String vae_visualization = "";
				String lat = "0";
				String longt = "0";
				// Stays NOGEO unless CAM_GEO_CALIBRATION is yes or dynamic.
				int calibrated = Utl.NOGEO;
				
				for(Map.Entry<String, String> prop : eachObj.getValue().attrs.entrySet())
				{					
					// ASSOCIATE is read whatever the subtype; the other keys are read only while
					// parentDomain is still C.
					if( prop.getKey().compareToIgnoreCase("ASSOCIATE") ==0)
					{
						witnesesList = checkAndUpdateWitnesesList( prop.getValue()); 
					}
					else if( objDomain.compareToIgnoreCase("D")==0 && parentDomain.compareToIgnoreCase("C")==0 )
					{
						if(prop.getKey().compareToIgnoreCase("POSITIONCTL")==0)
						{
							// Any non-empty value other than none, compared ignoring case, marks
							// the device as having position control.
							if(prop.getValue().length()>0 && (prop.getValue().compareToIgnoreCase("none") != 0)  )
							{
								pos_ctrl = true;
							}
						}
						else if(prop.getKey().compareToIgnoreCase("VAE_ACTIVE")==0)
						{
							vae_active = prop.getValue();
						}
						else if(prop.getKey().compareToIgnoreCase("VAE_VISUALIZATION")==0)
						{
							vae_visualization = prop.getValue();
						}
						else if(prop.getKey().compareToIgnoreCase("CAM_GEO_CALIBRATION")==0)
						{
							if(prop.getValue().compareToIgnoreCase("yes") == 0)
							{
								calibrated = Utl.STATICDEVICE;
							}
							else if(prop.getValue().compareToIgnoreCase("dynamic") == 0 )
							{
								calibrated = Utl.MOBILEDEVICE;
							}
						}
						else if(prop.getKey().compareToIgnoreCase("CAM_GEO_LAT")==0)
						{
							lat = prop.getValue();
						}
						else if(prop.getKey().compareToIgnoreCase("CAM_GEO_LONG")==0)
						{
							longt = prop.getValue();
						}
						else if(prop.getKey().compareToIgnoreCase("NAME")==0)
						{
							name = prop.getValue();
						}
						else if(prop.getKey().compareToIgnoreCase("credentials")==0)
						{
							credentials = prop.getValue();
						}
						else if(prop.getKey().compareToIgnoreCase("subtype")==0)
						{
							// After a subtype other than C is read, later attributes in this
							// iteration are no longer parsed, so which fields get filled depends
							// on attribute order.
							parentDomain = prop.getValue();
						}
						else if(prop.getKey().compareToIgnoreCase("UDID")==0)
						{
							udid = prop.getValue();
						}		
					}// else of domain				
				}// for * properties 
				
				// After all attributes, a final subtype of C, or none given, makes the object a
				// camera; anything else is stored as a non-video device with zero coordinates and
				// no analytics.
				if(
					 objDomain.compareToIgnoreCase("D")==0 
					 && parentDomain.compareToIgnoreCase("C")==0
				) 
				{
					boolean hasAnalytic = false;
					// Analytics count as present when VAE_ACTIVE is yes and VAE_VISUALIZATION is
					// anything but 0, including empty or absent.
					if( vae_active.compareToIgnoreCase("yes") == 0 && vae_visualization.compareToIgnoreCase("0") != 0)
					{
						hasAnalytic = true;
					}
					double dblLat = 0.0;
					double dblLong = 0.0;
					// Coordinates are parsed only for CAM_GEO_CALIBRATION "yes" (STATICDEVICE). An
					// empty string gives 0.0. A value that is not a number throws
					// NumberFormatException and aborts the whole rebuild.
					if(calibrated == Utl.STATICDEVICE)
					{
						if(lat.length() > 0)
						{
							dblLat = Double.valueOf(lat);
						}
						
						if(longt.length() >0)
						{
							dblLong = Double.valueOf(longt);
						}
					}
					
					allVideoDevicesList.put(objId, new OneDevInfo(
							   objId
							  ,name
							  ,location
							  ,udid
							  ,credentials
							  ,pos_ctrl
							  ,calibrated
							  ,dblLat
							  ,dblLong
							  ,hasAnalytic
							  ,witnesesList
					));		
				}
				else
				{
					nonVideoDeviceList.put(objId, new OneDevInfo(
							   objId
							  ,name
							  ,location
							  ,udid
							  ,credentials
							  ,pos_ctrl
							  ,calibrated
							  ,0.0
							  ,0.0
							  ,false
							  ,witnesesList
					));			
					
				}
			}			
			
		}// for * objects		

		//==============================================================
		if(devsForSets != null)
		{
			devsForSets.clear();
		}
		// Built from allVideoDevicesList, so it must come after the object pass.
		devsForSets = new TreeMap<String, List<String>>();
		
		for(Map.Entry<String, String> curSet1 : allSystemSets.entrySet())
		{
			// One request per set, each up to 60000 ms, so a rebuild sends three requests plus one
			// per set and one per role.
			Result<Map<String, Entity>> getObjectsResult = getInstance().getMc().getObjects(curSet1.getKey()).get(60000);
			if(getObjectsResult==null || getObjectsResult.error !=0)
			{
				Log.e(TAG, "Main Data List was not created");
				 
				throw new Exception("Main Data List was not created");				
			}
			
			List<String> array = new ArrayList<String>();
			for(Map.Entry<String, Entity> obj1 : getObjectsResult.value.entrySet())
			{
				String str_id = obj1.getKey();
				// Only camera keys are kept, so a set holding only other devices gets an empty
				// list.
				if(allVideoDevicesList.containsKey(str_id))
				{
					array.add(obj1.getKey());			
				}
			}
			devsForSets.put( curSet1.getKey(), array);
			
		}// for * all sets 
		//==============================================================
		if(setsForRoles != null)
		{
			setsForRoles.clear();
		}
		setsForRoles = new TreeMap<String, List<String>>();
		// Built from devsForSets, so it must run last among the maps.
		for(Map.Entry<String, String> role1 : allSystemRoles.entrySet())
		{
			Result<Map<String, String>> getSetsResult = getInstance().getMc().getSets(role1.getKey()).get(60000);
			
			if(getSetsResult==null || getSetsResult.error !=0)
			{
				Log.e(TAG, "Main Data List was not created");
				
				throw new Exception("Main Data List was not created");				
			}
			
			List<String> array = new ArrayList<String>();
			for(Map.Entry<String, String> set1 : getSetsResult.value.entrySet())
			{
				
				// A set is listed for a role only if it holds at least one camera; sets without
				// cameras are hidden from that role.
				if(( devsForSets.containsKey(set1.getKey()) && devsForSets.get(set1.getKey()).size()>0 ))
				{
					array.add(set1.getKey());			
				}
			}
			setsForRoles.put(role1.getKey(), array);
			
		}// for * all sets 
		//=====================================================================
		currentSetObj = curSet;
		List<String>  arr1 = setsForRoles.get(currentRoleObj);
		if(arr1 != null)
		{
			boolean bSetFound = false;
			if(arr1.size()>0 )
			{
				for ( String ts1 : arr1)
				{
					if(!ts1.equals(curSet))
						continue;
					else
					{
						bSetFound = true;
						break;
					}
				}
				if(bSetFound == false)
				{
					// Example: the role lists S2 and S5 and curSet is S7, so S2 becomes the
					// current set.
					Iterator<String> itS = arr1.iterator();
					if(itS.hasNext())
					{
						currentSetObj = itS.next();
					}
				}
			}
		}

		return currentSetObj;
	}
	//========================================================
	private String checkAndUpdateWitnesesList(String witnesesList)
	{
		String VALIDDEVICES_str="";
		
		// Every space is removed before the list is split on commas.
		witnesesList = witnesesList.replaceAll(" +", "");
		if(witnesesList.length() > 0)
		{
			String [] stringArray = witnesesList.split(",");
			for(int i = 0; i < stringArray.length; i++)
			{
				try{
				if( isDevPresentInEventlog(stringArray[i].trim()) )
					{
						VALIDDEVICES_str.concat(stringArray[i]);
						if(i<  stringArray.length - 1)
						{
							VALIDDEVICES_str.concat(",");
						}            
					}
				}catch(Exception e)
				{
					Log.e(TAG, e.getMessage());
				}
			}
		}		
		// The witnesses list is not collected yet; an empty list is always returned
		VALIDDEVICES_str="";		
		return VALIDDEVICES_str;
	}
	
	//========================================================
	public String getCurrentRoleObj()
	{
		return currentRoleObj;
	}
	public void setCurrentRoleObj(String curRoleObj)
	{
		currentRoleObj = curRoleObj;
	}
	
	public String getCurrentRoleName() throws Exception
	{
		// Needs createMainDataList first, because allSystemRoles is null until then and TreeMap
		// rejects a null current role; an unknown role gives the fixed text NOT FOUND IN THE LIST.
		if( allSystemRoles.containsKey(currentRoleObj))
		{
			return allSystemRoles.get(currentRoleObj);
		}
		return "NOT FOUND IN THE LIST";
	}	
	//==============================================================
	public String getCurrentSetObj()
	{
		return currentSetObj;		
	}
	
	public void setCurrentSetObj(String curSetObj)
	{
		currentSetObj = curSetObj;
	}
	
	public String getCurrentSetName() 
	{
		// Same rules as getCurrentRoleName: needs a built set map and a non-null current set, and
		// an unknown set gives NOT FOUND IN THE LIST.
		if( allSystemSets.containsKey(currentSetObj))
		{
			return allSystemSets.get(currentSetObj);
		}
		
		return "NOT FOUND IN THE LIST";
	}	
	
	
	public String getHost()
	{
		// Host of the last successful setMc; empty before any login.
		return currentSystem;
	}
	
	public float getBackendVersion()
	{
		return curSrvVer;
	}
	
	//==============================================================
	public List<String> getRolesNameList()
	{		
		// Both role lists walk the same TreeMap, so index i in the name list and in the key list
		// belong to the same role.
		List<String> list = new ArrayList<String>();
		int i=0;
		for(Map.Entry<String, String> etEach : allSystemRoles.entrySet())
		{
			list.add(i++, etEach.getValue() );
			
		}
		
		return list;
	}
	//==============================================================
	public List<String> getRolesObjList()
	{
		List<String> list = new ArrayList<String>();
		int i=0;
		for(Map.Entry<String, String> etEach : allSystemRoles.entrySet())
		{
			list.add(i++, etEach.getKey() );
			
		}
		
		return list;
	}
	//==============================================================
	public List<String> getSetsNameList()
	{
		// Like the role lists, the set name and set key lists line up index by index in key order.
		List<String> list = new ArrayList<String>();
		int i=0;
		for(Map.Entry<String, String> etEach : allSystemSets.entrySet())
		{
			list.add(i++, etEach.getValue() );
			
		}
		
		return list;
	}
	//==============================================================
	public List<String> getSetsObjList()
	{
		List<String> list = new ArrayList<String>();
		int i=0;
		for(Map.Entry<String, String> etEach : allSystemSets.entrySet())
		{
			list.add(i++, etEach.getKey() );
		}
		
		return list;
		
	}
	//==============================================================
	public List<OneDevInfo> getCamerasListForCurrentSet()
	{
		List<String> arr = null;
		List<OneDevInfo> list = new ArrayList<OneDevInfo>();
		// currentSetObj must not be null, since TreeMap rejects null keys; an unknown set gives an
		// empty list, and cameras come in the order stored for the set.
		if(devsForSets.containsKey(currentSetObj))
		{
			arr = devsForSets.get(currentSetObj);
		}
		else
		{
			arr = new ArrayList<String>();
		}
		for(String str1 : arr)
		{
			if( allVideoDevicesList.containsKey(str1))
			{
				list.add(allVideoDevicesList.get(str1));
			}
		}
		return list;		
	}
	
	public TreeMap<String,String> getOrderedSetsListForCurrentRole()
	{		
		// Keyed by display name, so the result is ordered by name and two sets with the same name
		// collapse into the one seen last; a set missing from allSystemSets is logged and skipped.
		TreeMap<String,String> res = new TreeMap<String,String>();
		List<String> arr = setsForRoles.get(currentRoleObj);
		if(arr !=null)
		{
			for(String st : arr)
			{
				if(allSystemSets.containsKey(st))
				{
					res.put(allSystemSets.get(st), st);
				}else
				{
					Log.e(TAG, "no allSystemSets(" + st + ")");
				}
			}
		}
		return res;
	}
	//==============================================================	
	public List<String> getCamerasListObjForCurentSet()
	{
		List<String> arr = null;
		// Hands back the list stored in devsForSets itself, so a caller's changes alter the cached
		// data; an unknown set gives a new empty list.
		if(devsForSets.containsKey(currentSetObj))
		{
			arr = devsForSets.get(currentSetObj);
		}
		else
		{
			arr = new ArrayList<String>(); 
		}
		return arr;		
	}
	//==============================================================
	public AsynchResult<byte[]> getSnapshotAssyncResult(String obj)
	{
		// Uses the same arguments as the live case in getSnapshot; the caller waits on the
		// returned result itself.
		return mc.getSnapshot( obj, 0, 0, false);
		
	}
	
	//====================================================
	public  String getLiveMediaUrl(String Obj, boolean bMjpeg) throws Exception
	{
		// Waits up to 60000 ms; the message carries the server's error text, or null URL when the
		// wait timed out.
		Result<String> getMediaResult = getInstance().getMc().getMediaURL( Obj, null, 0, 0, null, null, 0).get(60000);
		if( getMediaResult==null || getMediaResult.error != 0)
		{
			throw new Exception("Error getting video: " + (getMediaResult!=null ? getMediaResult.errorString: "null URL") );
		}
		
		Log.e(TAG, "URL: " + getMediaResult.value);
		
		return getMediaResult.value;
	}
	//===========================================
	public String getArchiveMediaUrl(String dev, long stime, long etime, boolean bRigid) throws Exception 
	{
		
		// stime and etime select the archive interval; a failure gives only a generic message.
		Result<String> getMediaResult = getInstance().getMc().getMediaURL( dev, null, stime, etime, null, null,0).get(60000);
		if( getMediaResult==null || getMediaResult.error !=0)
		{
			throw new Exception("Error getting video");
		}
		
		return getMediaResult.value;
	}	
	
	//=======================================================
	public synchronized List<OneEventInfo> getEventsList(Context context,String devId, int eventLimit) throws Exception
	{
		// The event query waits at most 4800 ms.
		final long MAXTIMEOREQUESTRESULT = 4800; // Milliseconds!!!
		
		List<String> devListForSet = null;		
		List<OneEventInfo> resultList = new ArrayList<OneEventInfo>();
		
		String queryStr =""; 
		
		// With devId the filter names that one object, and without it every camera of the current
		// set. Both ask for page 0 of eventLimit events, highest EVENTID first, with all extra
		// output sections off.
		if(devId != null)
		{
			queryStr = queryStr.concat("{\"filter\":{\"objid\":[\"")
			.concat(devId).concat("\"]},")
			.concat("\"output\":{\"properties\":false,\"witnesses\":false,\"useractions\":false,\"history\":false,\"objinfo\":false,\"mediasize\":false},")
			.concat("\"pagebreak\":{\"pagesize\":").concat(String.valueOf(eventLimit)).concat(",\"page\":0,\"sort\":\"EVENTID\",\"sortasc\":false}}");
		}
		else
		{
			devListForSet = getCamerasListObjForCurentSet();				
			// The separator "," with the surrounding quotes is meant to turn keys a and b into the
			// filter ["a","b"].
			queryStr = queryStr.concat("{\"filter\":{\"objid\":[\"")
			.concat(Utl.concatList(devListForSet,"\",\"")).concat("\"]},")
			.concat("\"output\":{\"properties\":false,\"witnesses\":false,\"useractions\":false,\"history\":false,\"objinfo\":false,\"mediasize\":false},")
			.concat("\"pagebreak\":{\"pagesize\":").concat(String.valueOf(eventLimit)).concat(",\"page\":0,\"sort\":\"EVENTID\",\"sortasc\":false}}");
		}	
		
		// The current role goes with the query, so the results follow the role chosen in
		// createMainDataList.
		Result<Map<String, Entity>> eventsGenericResult = mc.getEvents(currentRoleObj, queryStr).get(MAXTIMEOREQUESTRESULT); 								
		
		if( eventsGenericResult==null || eventsGenericResult.error != 0 )
		{
			Log.e(TAG, "Events list was not created");
			throw new Exception("Events list was not created");				
		}
		//==================
		for(Map.Entry<String, Entity> eachEvent : eventsGenericResult.value.entrySet())
		{			
			// Attributes missing from an event keep these empty defaults.
			String from = "";
			String eventId="";
			String length = "";
			String bgColor = "";
			String objId = "";
			String tagList = "";
			String whenDate = "";
			String priority_name = "";
			String note = "";
			String message ="";
			
			for(Map.Entry<String, String> eachAttr : eachEvent.getValue().attrs.entrySet())
			{
				if( eachAttr.getKey().compareToIgnoreCase("from") == 0)
				{
					from = eachAttr.getValue();
				}
				else if(eachAttr.getKey().compareToIgnoreCase("eventId") == 0)
				{
					eventId = eachAttr.getValue();
				}
				else if(eachAttr.getKey().compareToIgnoreCase("when") == 0)
				{
					whenDate = eachAttr.getValue();
				}
				else if(eachAttr.getKey().compareToIgnoreCase("length") == 0)
				{
					length = eachAttr.getValue();
				}
				else if(eachAttr.getKey().compareToIgnoreCase("priority_name") == 0)
				{
					priority_name = eachAttr.getValue();
				}
				else if(eachAttr.getKey().compareToIgnoreCase("message") == 0)
				{
					message = eachAttr.getValue();
				}
				else if(eachAttr.getKey().compareToIgnoreCase("note") == 0)
				{
					note = eachAttr.getValue();
				}
				else if(eachAttr.getKey().compareToIgnoreCase("bgColor") == 0)
				{
					bgColor = eachAttr.getValue();
				}				
				else if(eachAttr.getKey().compareToIgnoreCase("objId") == 0)
				{
					objId = eachAttr.getValue();
				}				
				else if(eachAttr.getKey().compareToIgnoreCase("tagList") == 0)
				{
					tagList = eachAttr.getValue();
				}												
			}//for * properties
			
			try{
				
				// A missing or non-numeric eventId throws NumberFormatException here; the catch
				// below logs it and drops only this event.
				int evNumb = Integer.valueOf( eventId );			
							
					// Events for objects in neither device map are skipped without a log entry.
					if(isDevPresentInEventlog( objId) )
					{
						
						String name = getDevName(objId) ;
						boolean isVideoDev = isVideoDev(objId);
						String devUdid = getDevUdid(objId);
						List<String> assocDev = getAssocDevices(objId);
						
						//Step 1: Load snapshot.
						Bitmap decodedByte = null; 
						
						// Non-video devices get a bundled drawable instead of a server snapshot.
						if(isVideoDev==false)
						{				
							decodedByte = BitmapFactory.decodeResource(context.getResources(),R.drawable.plus );
						}
						else
						{
							// A failed or timed-out snapshot throws, and through the catch drops
							// the whole event, not just its picture.
							decodedByte = getSnapshot(objId,whenDate); 
						}
						
						//Step 2: Build event structure						
						resultList.add(new OneEventInfo(
								objId
								,devUdid
								,name
								,evNumb
								,message
								,priority_name
								,note
								,from
								,length
								,bgColor
								,tagList
								,whenDate
								,isVideoDev
								,assocDev
								,decodedByte
						));
						
						
					}
				
			}catch(Exception e)
			{
				// Exceptions without a message are logged with the object key instead.
				if(e.getMessage() != null)
				{
					Log.e(TAG, e.getMessage());
				}
				else
				{
					Log.e(TAG, "Error with device when obj = " + objId);
				}					
			}						
			
		}// for * all events
		
		return resultList;
	}	
	
	
	public Bitmap getSnapshot(String obj, String whenDate) throws Exception 
	{
		
		// Each snapshot waits up to 6000 ms, and getEventsList fetches one per camera event in
		// turn.
		final long MAXTIMEOREQUESTRESULT = 6000; // Milliseconds!!!
		AsynchResult<byte[]> assyncRes = null;
		
		// A when value of 0 asks for the picture at timestamp 0; any other value is turned into a
		// timestamp by Utl.
		if(whenDate.trim().compareTo("0") != 0 )
		{
			int tmpTimeStamp = Integer.valueOf(Utl.getTimestampFromItemDate(whenDate));
			
			assyncRes = mc.getSnapshot( obj, tmpTimeStamp, 0, false);
		}		
		else
		{
			assyncRes = mc.getSnapshot( obj, 0, 0, false);
		}			
		
		Result<byte[]> snapshotAsyncResult = assyncRes.get(MAXTIMEOREQUESTRESULT);//if no result in 6 seconds
		if( snapshotAsyncResult==null || snapshotAsyncResult.error !=0)
		{
			Log.e(TAG, "Snapshot was not retrieved");
			throw new Exception("Snapshot was not retrieved");
		}
		//==============================================================
		return BitmapFactory.decodeByteArray(snapshotAsyncResult.value, 0, snapshotAsyncResult.value.length);
	}
	
	private long getTimestampFromItemDate(String when)
	{
		long secs = 0;		
		// Only yyyy-MM-dd HH:mm:ss with one whitespace character between date and time matches;
		// anything else returns 0.
		Matcher m = Pattern.compile(
			    "([0-9]{4})-([0-9]{2})-([0-9]{2})\\s([0-9]{2}):([0-9]{2}):([0-9]{2})").matcher(when);
			
			if (m.matches()) 
			{
		
			    int y = Integer.parseInt(m.group(1));
			    // Calendar months start at 0, hence the minus one.
			    int mo = Integer.parseInt(m.group(2)) - 1;
			    int d = Integer.parseInt(m.group(3));
			    int h = Integer.parseInt(m.group(4));
			    int mi = Integer.parseInt(m.group(5));
			    int s = Integer.parseInt(m.group(6));
		
			    Calendar cal = Calendar.getInstance();
			    // The fields are read as UTC, whatever the device time zone.
			    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			    cal.set(y, mo, d, h, mi, s);
			
			    // set leaves the calendar's current milliseconds in place; dividing by 1000 drops
			    // them, giving whole seconds since the epoch.
			    secs = cal.getTimeInMillis()/1000;
			}
		return secs;
	}
	
	public boolean isVideoDev(String obj)
	{
		return allVideoDevicesList.containsKey(obj);
	}			
	
	public boolean isPTZDev(String obj)
	{

		if(allVideoDevicesList.containsKey(obj))
		{
			// Only cameras carry the position control flag; other keys return false.
			return allVideoDevicesList.get(obj).getPositionctl();
		}
		else
		{
			return false;
		}			
	}
	
	//========================================================	
	public void stepPtzUp(String obj)
	{
		// Each PTZ helper sends one command and waits up to 2000 ms, then discards the result, so
		// failures and timeouts never reach the caller.
		String ptz_cmd = "move=up";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================
	public void stepPtzDown(String obj)
	{
		String ptz_cmd = "move=down";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}	
	//========================================================
	public void stepPtzLeft(String obj)
	{
		String ptz_cmd = "move=left";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================
	public void stepPtzRight(String obj)
	{
		String ptz_cmd = "move=right";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================
	public void stepPtzUpLeft(String obj)
	{
		String ptz_cmd = "move=upleft";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================
	public void stepPtzUpRight(String obj)
	{
		String ptz_cmd = "move=upright";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================
	public void stepPtzDownRight(String obj)
	{
		String ptz_cmd = "move=downright";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================
	public void stepPtzDownLeft(String obj)
	{
		String ptz_cmd = "move=downleft";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	
	//========================================================
	public void execPtzZoomIn(String obj)
	{
		// Zoom also goes out as a step command, with zoom=in or zoom=out.
		String ptz_cmd = "zoom=in";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================
	public void execPtzZoomOut(String obj)
	{
		String ptz_cmd = "zoom=out";
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "step", ptz_cmd).get(CMDTIMEOUT);
	}
	//========================================================	
	public void execPtzPreset(String obj, int presetId)
	{
		// Presets use the preset command type: goto recalls and save stores the given number, so
		// presetId 3 sends goto=3.
		String ptz_cmd = "goto=" + presetId;
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "preset", ptz_cmd ).get(CMDTIMEOUT);
	}
	//========================================================	
	public void savePtzPreset(String obj, int presetId)
	{		
		String ptz_cmd = "save=" + presetId;
		final long CMDTIMEOUT = 2000; 
		mc.performPTZCommand(obj, "preset", ptz_cmd ).get(CMDTIMEOUT);
	}	
	//========================================================	
	
	public String getDevUdid(String obj)
	{
		// Cameras are searched first, then other devices; an unknown key gives an empty string.
		String res = "";
		if(allVideoDevicesList.containsKey(obj))
		{
			res = allVideoDevicesList.get(obj).getUdid();
		}
		else if( nonVideoDeviceList.containsKey(obj))
		{
			res = nonVideoDeviceList.get(obj).getUdid();
		}
		return res;
	}

	private List<String> getAssocDevices(String obj)
	{
		// Gives null rather than an empty list for anything that is not a camera; getEventsList
		// passes that on unchanged.
		if(allVideoDevicesList.containsKey(obj))
		{
			return allVideoDevicesList.get(obj).getAssociatedDev();
		}
		else
		{
			return null;
		}
	}	
	/* List<String> type: associated devices	 */
	public List<String> getAssociatedDevObjList(String obj )
	{
		// Builds a new list, so callers can change it without touching the cached device; unknown
		// keys give an empty list.
		List<String> res = new ArrayList<String>();
		
		if(allVideoDevicesList.containsKey(obj))
		{			
			for( String s :  allVideoDevicesList.get(obj).getAssociatedDev())
			{
				try{
					res.add( String.valueOf(s) );
				}catch(Exception e1){
					continue;
				}
			}
		}
		
		return res;
	}
	
	public String getDevName(String obj)
	{
		// Same lookup order as getDevUdid: cameras, then other devices, else an empty string.
		String res = "";
		if(allVideoDevicesList.containsKey(obj))
		{
			res = allVideoDevicesList.get(obj).getName();
			
		}
		else if( nonVideoDeviceList.containsKey(obj))
		{
			res = nonVideoDeviceList.get(obj).getName();
		}
		
		return res;
	}
	public boolean getAnalyticForDev(String obj)
	{
		boolean bAnalytic = false;		
		if(allVideoDevicesList.containsKey(obj))
		{
			bAnalytic = allVideoDevicesList.get(obj).getAnalytic();
		}		
		return bAnalytic;
	}
	
	public boolean isDevPresentInEventlog(String obj)
	{
		boolean bFound = false;
		// True for any object classified in the last rebuild, camera or not.
		if(allVideoDevicesList.containsKey(obj) || nonVideoDeviceList.containsKey(obj))
		{
			bFound=true;
		}		
		return bFound;
	}
	
	public List<OneDevInfo> getAllCamerasForSystem()
	{		
		// Cameras come ordered by object key, as the TreeMap iterates.
		List<OneDevInfo> array = new ArrayList<OneDevInfo>();
		for(Map.Entry<String, OneDevInfo> eachCam : allVideoDevicesList.entrySet())
		{
			array.add( eachCam.getValue());		
		}
		
		return array;
	}
	
	public String getRoleName(String roleObj)
	{
		// Gives null for an unknown role key.
		return allSystemRoles.get(roleObj);
	}	
	
	
	/**
	 * Each value is flattened by removing braces and spaces and then split on commas into
	 * key:value pairs. Quotes are stripped from keys only, so '{"lat":"40.1"}' stores lat as
	 * "\"40.1\"". A token without a colon (as in an empty object) is skipped. With several
	 * entries the same keys overwrite each other.
	 */
	public HashMap<String,String> getMobileDeviceGEO(String obj)
	{		
		String[] objAsArray = new String[] {obj}; 
				
		HashMap<String, String> geoCoordsLat_Long = new HashMap<String, String>();
		// Waits up to 2000 ms; on failure or timeout the error is logged and an empty map
		// returned.
		Result<Map<String, String>> geoGenericResult = mc.getGEO(objAsArray).get(2000);
		if( geoGenericResult!=null && geoGenericResult.error == 0)
		{		
			for(Map.Entry<String, String>  eachgeoReq : geoGenericResult.value.entrySet())
			{
				String geoReq = eachgeoReq.getValue();				
				
				String[] tokens = geoReq.replaceAll("\\{","").replaceAll("\\}","").replaceAll(" ","").split("\\,");
				
				for(int i=0; i < tokens.length; i++)		        
				{
					String[] data = tokens[i].split(":");
					if( data.length > 1)
					{						
						String newKey = data[0].replaceAll("\\\"", "").trim();						
						// Only the text between the first and second colon is kept, so a token
						// t:12:30 stores 12 under t.
						geoCoordsLat_Long.put(newKey, data[1]);
					}
				}
			}
		}
		else
		{
			Log.e(TAG, "error="+(geoGenericResult != null ? geoGenericResult.errorString : "null result"));		
		}
		return geoCoordsLat_Long;
	}
	
	public HashMap<String, HashMap<String,String>> getMobileDevicesGEO(String[] obj)
	{
		HashMap<String, HashMap<String,String>> allDevices = new HashMap<String, HashMap<String, String>>();
		
		// Each returned key gets its own map, parsed as in getMobileDeviceGEO; a failure or
		// timeout returns an empty map without logging.
		Result<Map<String, String>> geoGenericResult = mc.getGEO(obj).get(2000);
		if( geoGenericResult!=null && geoGenericResult.error == 0)
		{		
			for(Map.Entry<String, String>  eachgeoReq : geoGenericResult.value.entrySet())
			{
				HashMap<String,String> geoCoordsLat_Long = new HashMap<String, String>();
				
				String geoReq = eachgeoReq.getValue();				
				
				String[] tokens = geoReq.replaceAll("\\{","").replaceAll("\\}","").replaceAll(" ","").split("\\,");
				
				for(int i=0; i < tokens.length; i++)		        
				{
					String[] data = tokens[i].split(":");
					if( data.length > 1)
					{						
						String newKey = data[0].replaceAll("\\\"", "").trim();						
						geoCoordsLat_Long.put(newKey, data[1]);
					}
				}
				allDevices.put(eachgeoReq.getKey(), geoCoordsLat_Long);
			}
		}
		return allDevices;
		
	}
	
	public ArrayList<Boolean> getEventAvalableBtns(int currentEvent)
	{
		ArrayList<Boolean> res = new ArrayList<Boolean>();
		res.add(0, Boolean.valueOf(false));
		res.add(1, Boolean.valueOf(false));
		
		return res;
	}
	
	public void setClearForEvent(int currentEvent)
	{
	}

	public void setAcknForEvent(int currentEvent)
	{
	}
	//======================================================
	public ArrayList getUserlistForCurrentRole()
	{
		ArrayList<String> uList = new ArrayList<String>();
		uList.add("user@mail.example"); // Stub
		return uList;
	}

	public String getUserDeviceObj(Context context)
	{
		String objId = "";
		// The phone is registered under its lasting hwid and account-based name, and the server's
		// answer is the new object key.
		TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String devUdid = GlobalAppContext.getDeviceID(context, mngr);
		String devName = GlobalAppContext.getUsername(context);
		
		final long CMDTIMEOUT = 6000; 
		Result<String> addUserDevObjRes = GlobalAppContext.getInstance().getMc().addObject(devUdid, devName).get(CMDTIMEOUT);
		
		// A timeout or error leaves the returned key empty.
		if(addUserDevObjRes != null && addUserDevObjRes.error ==0)
		{
			try{
				objId = addUserDevObjRes.value;
			}catch(Exception e1)
			{
				if(e1.getMessage() != null)
				{
					Log.e(TAG, e1.getMessage());					
				}
				else
				{
					Log.e(TAG, "Error to get User Device ID from the server");
				}
				objId = "";
			}		
		}// if		
		return objId;
	}
	
	
}// class GlobalAppContext
