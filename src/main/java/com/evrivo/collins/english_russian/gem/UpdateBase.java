/*
 * Finds installed dictionary, sound and morphology base files that are out of date and deletes
 * them, using expected versions and sizes from string resources. isNeedCheckUpdate says whether a
 * check is due, at most once per newer app version code, which it saves in preferences.
 * checkUpdate then walks each group in its own storage folder. A base is outdated when its VERS
 * resource gives a lower version. If either version is "0.0" or unreadable, it is outdated when
 * its file size differs from the expected size.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.File;
import java.util.HashMap;

public class UpdateBase
{
	/**
	 * Expected version and expected size, both as strings, keyed by base ID.
	 */
	private HashMap<String,String> versions = new HashMap<String,String>();
	private HashMap<String,String> lengths = new HashMap<String,String>();
	private Context mContext;
	private int[] idsDict; 
	private int[] idsSound; 
	private int[] idsMorpho; 
	private int versionCode;
	
	public UpdateBase(Context mContext)
	{
		this.mContext = mContext;
		init();
	}

	private void init()
	{
		loadVersionCode();
		// ids, vers and lens are parallel: entry i of each belongs to the same base, so their
		// order must match.
		int [] ids = { R.string.shdd_id_dictonary_part1, R.string.shdd_id_dictonary_part2,
				 R.string.shdd_id_sound_part1, R.string.shdd_id_sound_part2,
				 R.string.shdd_morph_id1, R.string.shdd_morph_id2 };
		
		idsDict = new int[] { R.string.shdd_id_dictonary_part1, R.string.shdd_id_dictonary_part2, };
		idsSound = new int[] { R.string.shdd_id_sound_part1, R.string.shdd_id_sound_part2 };
		idsMorpho = new int[] {R.string.shdd_morph_id1, R.string.shdd_morph_id2 };
		
		int[] vers = { R.string.shdd_id_dictonary_version1 , R.string.shdd_id_dictonary_version2,
				 R.string.shdd_id_sound_version1, R.string.shdd_id_sound_version2,
				 R.string.shdd_morph_version1, R.string.shdd_morph_version2 };
		
		int[] lens = { R.string.shdd_id_dictonary_size1, R.string.shdd_id_dictonary_size2,
				 R.string.shdd_id_sound_size1, R.string.shdd_id_sound_size2,
				 R.string.shdd_morph_size1, R.string.shdd_morph_size2 };
		
		String id;
		// Only the first LoadBase.COUNT_BASE entries are read, so that count must not exceed six.
		for(int i = 0; i < LoadBase.COUNT_BASE; i++)
		{
			id = getStr(ids[i]);
			versions.put(id, getStr(vers[i]));
			lengths.put(id, getStr(lens[i]));
		}
	}
	
	public boolean isNeedCheckUpdate()
	{
	try
		{
			// True only when the installed version code is higher than the saved one; the new code
			// is then saved, so later calls return false until the next upgrade. The saved default
			// of -1 makes the first run after install true. A failed package lookup counts as no
			// check due.
			int newVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			if (newVersionCode > versionCode)
			{
				versionCode = newVersionCode;
				saveVersionCode();
				return true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return false;
	}

	private void loadVersionCode()
	{
		versionCode = Start.getPreferences(mContext).getInt("versionCode", -1);
	}

	private void saveVersionCode()
	{
		SharedPreferences.Editor edit = Start.getPreferences(mContext).edit();
		edit.putInt("versionCode", versionCode);
		// commit writes synchronously, so the value is stored before returning.
		edit.commit();
	}
	
	private String getStr(int res)
	{
		return mContext.getString(res);
	}

	public boolean checkUpdate()
	{
		boolean hasUpdate = false;
		String path = StartThread.getDicPath(mContext, ClientState.getDictionaryStorageType());
		// Uses |= rather than ||, so every group is checked even after an earlier one needed an
		// update.
		hasUpdate |= updateGroupBase(idsDict, path, false);
		path = StartThread.getDicPath(mContext, ClientState.getSoundStorageType());
		hasUpdate |= updateGroupBase(idsSound, path, false);
		path = StartThread.getDicPath(mContext, ClientState.getMorphologyStorageType());
		hasUpdate |= updateGroupBase(idsMorpho, path, true);
		return hasUpdate;
	}
	
	private boolean updateGroupBase(int[] res , String path, boolean ignoreChekVersion)
	{
		String baseId;
		boolean update = false;
		for (int id : res)
		{
			baseId = getStr(id);
			// Bases with an empty ID, or with no file in the folder, are skipped.
			if (!baseId.equals("") && getFile(path, baseId).exists())
			{
				if(chekForUpdateById(path, baseId))
				{
					
					// Deleting the file means the base no longer counts as installed.
					deleteBase(path, baseId);
					update = true;
				}	
			}
		}
		return update;
	}
	
	private void deleteBase(String path, String baseID)
	{
		File f = getFile(path, baseID);
		if (f.exists())
		{
			Log.i("UpdateBase", "Base " + f.getAbsolutePath() + " need update");
			f.delete();
		}
	}
	
	private File getFile(String path, String baseID)
	{
		String s;
		// Example: "/data/x" and ID "abc" give "/data/x/abc.prc"; a trailing slash is not doubled.
		if (!path.endsWith("/"))
		{
			s = path+"/";
		}
		else
			s = path;
		return new File(s + baseID + ".prc");
	}
	
	private boolean chekForUpdateById(String path, String dictID)
	{
		FastSldFile fast = new FastSldFile();
		try {
			fast.open(path, dictID);
		} catch (sldExceptionResource e) {
			return false;
		}
		String ver = getVersion(fast);
		try {
			fast.close();
		} catch (sldExceptionResource e) {
			e.printStackTrace();
		}
		long len;
		// without a usable version, compare the file size instead
		if (ver == null || ver.equals("0.0") || versions.get(dictID).equals("0.0"))
		{
			len = getLengthBase(dictID,path);		
			// Example: an expected size of "1000" and a 990-byte file count as outdated.
			// Long.parseLong throws if the stored size is not a number.
			return (len != Long.parseLong(lengths.get(dictID)));
		}	
			return isLowerVersion(ver,versions.get(dictID));
	}
	
	private String getVersion(sldPRC prcFile)
	{
		if (prcFile != null)
		{
			sldResource res = new sldResource();
			try
			{
				prcFile.getResource(res, "VERS", 0);
				// Builds a version such as "2.10" from two unsigned 16-bit values.
				return String.valueOf(HexUtils.readUnsignedShort(res.data, 0)) + '.' + String.valueOf(HexUtils.readUnsignedShort(res.data, 2));
			} catch (sldExceptionResource e)
			{
			}
		}
		// A null file or a missing VERS resource gives null, which makes the caller compare sizes.
		return null;
	}
	
	/**
	 * Compares the major numbers first and the minor numbers only on a tie: "2.9" against "2.10"
	 * gives true, "3.0" against "2.10" gives false. Any parse error or missing part becomes a
	 * NumberFormatException. A missing minor part is never read when the majors differ.
	 */
	private boolean isLowerVersion(String str1, String str2) throws NumberFormatException
	{
		try
		{
			// Major and minor numbers compare as integers, so "2.9" is lower than "2.10".
			String[] v1 = str1.split("\\."), v2 = str2.split("\\.");
			int major = Integer.parseInt(v1[0]) - Integer.parseInt(v2[0]);
			return major < 0 || (major == 0 && Integer.parseInt(v1[1]) < Integer.parseInt(v2[1]));
		}
		catch (Exception e)
		{
			throw new NumberFormatException();
		}
	}
	
	private long getLengthBase( String baseId, String path)
	{
		return getFile(path, baseId).length();
	}
}
