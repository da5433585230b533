/*
 * Keeps a process-wide table of per-dictionary integer rows, each holding a dictionary id followed
 * by its values, and persists it to SharedPreferences. getRegService returns the singleton and
 * replaces the preferences used by later saves and loads, so it must run before saveToXml or
 * loadFromXml. saveRegistrationData merges one row in memory and then writes the whole table.
 * Lookups copy a row's values into the caller's array only when the lengths match.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.SharedPreferences;

public class RegistrationService {
    /**
     * Each non-null row is laid out as [dictId, values...].
     */
    private static int[][] registrationData;
    private static RegistrationService regService;
    private static SharedPreferences prefs;
    
    
    public static synchronized RegistrationService getRegService(SharedPreferences pr){
    	if(regService==null){
    		regService = new RegistrationService();
    	}
    	// Replaced on every call, even when the instance already exists.
    	prefs = pr;
    	return regService;
    }
	
	public static synchronized boolean getRegistrationData(int dictId, int[] data) {
		return getRegistrationData(dictId, data, 
				registrationData);
	}

	public synchronized void saveRegistrationData(int dictId, int[] data)
	{
		registrationData = setRegistrationData(dictId, data, 
				registrationData);
        saveToXml();
	}
	public synchronized void saveToXml(){
		saveData(registrationData);
	}
	public static synchronized boolean getRegistrationData(int dictId, int[] data,
			int[][] registrationData) {
		
		if (data == null)
			return false;
        
		if (registrationData == null)
			return false;
		
		int index = -1;
		for (int i = 0; i < registrationData.length; i++) {
			// A null row ends the scan, so rows after it are never matched.
			if (registrationData[i] == null)
				break;
			else if (registrationData[i][0] == dictId) {
				index = i;
				break;
			}
		}
		
		if (-1 == index)
			return false;
		
		// Slot 0 holds the id, so a 4-slot row fills only a 3-element array.
		if (registrationData[index].length != data.length + 1)
			return false;
		
		for (int i = 0; i < data.length; i++)
			data[i] = registrationData[index][i + 1];
		
		return true;
	}
	


	public static synchronized int[][] setRegistrationData(int dictId, int[] data,
			int[][] registrationData)
	{
		if (data == null)
			return registrationData;
        
		if (registrationData == null)
			registrationData = new int[1][];
		
		int index = -1;
		// Takes the first null slot or matching id, so a free slot is reused before the array
		// grows.
		for (int i = 0; i < registrationData.length; i++) {
			if (registrationData[i] == null) {
				index = i;
				break;
			}
			else if (registrationData[i][0] == dictId) {
				index = i;
				break;
			}
		}
		
		if (-1 == index) {
			// With no free slot and no match, rows are copied into an array one longer and the new
			// last slot is used.
			int[][] r = new int[registrationData.length + 1][];
			for (int i = 0; i < registrationData.length; i++)
				r[i] = registrationData[i];
			index = registrationData.length;
			registrationData = r;
		}
		
		// New rows get 4 slots, so only 3-element data is written into them; other lengths return
		// with the row left all zero.
		if (registrationData[index] == null)
			registrationData[index] = new int[4];
		
		if (registrationData[index].length != data.length + 1)
			return registrationData;
		
		registrationData[index][0] = dictId;		
		for (int i = 0; i < data.length; i++)
			registrationData[index][i + 1] = data[i];
		return registrationData;
	}

	
	
	private static synchronized void saveData(int[][] registrationData){
		SharedPreferences.Editor editor = prefs.edit();
		if(registrationData != null){
			editor.putInt("ArraySize", registrationData.length);
			for(int i=0;i<registrationData.length;i++){
				if(registrationData[i] != null){
					// "Arr"+i stores the row length and "Arr"+i+j each value, which getData reads
					// back in the same order.
					editor.putInt("Arr"+i, registrationData[i].length);
					for(int j=0;j<registrationData[i].length;j++){		
						editor.putInt("Arr"+i+j, registrationData[i][j]);
					}
				}else{
					// A null row is saved with length 0 and reloads as an empty row rather than
					// null.
					editor.putInt("Arr"+i, 0);
				}
			}
			editor.putBoolean("r", ClientState.isRegistered());
		}else{
			editor.putInt("ArraySize", 0);
		}
		editor.commit();
	}
	
	public synchronized void loadFromXml(){
		registrationData = getData();
	}
	
	private static synchronized int[][] getData(){
		int k = prefs.getInt("ArraySize", 0);
		int[][] rData = null;
		// When the stored size is 0 the table stays null and the loop below does not run.
		if(k>0){ 
			rData = new int[k][];
		}
		for(int i=0;i<k;i++){
			int kk = prefs.getInt("Arr"+i, 0);
			rData[i] = new int[kk];
			for(int j=0;j<kk;j++){
				rData[i][j] = prefs.getInt("Arr"+i+j, 0);
			}
		}
		return rData;
	}

}
