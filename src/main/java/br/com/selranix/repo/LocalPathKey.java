/*
 * Splits a key string into four parts, saves them as files in two directories, and joins them back
 * together. One directory is under the APPDATA folder and the other is under the user home. The
 * constructor works out both directory paths, so it must succeed before either method is used.
 * addRepositoryPath clears both directories, splits the key and writes the parts.
 * getRepositoryPath reads the four files in the same order and joins them, giving an empty string
 * on any failure.
 */
package br.com.selranix.repo;

import java.io.File;
import java.io.IOException;

/**
 * Classe de gerenciamento da chave para a criptografia do arquivo de chaves
 */
public class LocalPathKey 
{
	
	private String PATH_REPOSITORY_USER_APPDATA=null;
	private String PATH_REPOSITORY_USER_HOME=null;
	
	private String PATH_APP_SELRANIX = "{71192FE0-B7F9-4B0D-762B-0FC432265431}";
	
	/**
	 * Both values are set once by the constructor, and every read, write and delete builds its
	 * paths from them.
	 */
	private String PATH_REPOSITORY_USER_APPDATA_SELRANIX=null;
	private String PATH_REPOSITORY_USER_HOME_SELRANIX=null;
	
	
	public LocalPathKey() throws Exception{		
        PATH_REPOSITORY_USER_APPDATA=Utils.getFixedAppDataDir();
        
        // A missing APPDATA folder stops construction, since the first two key parts have nowhere
        // to go.
        if(PATH_REPOSITORY_USER_APPDATA==null){
        	throw new Exception("Alerta: Não foi possível recuperar a pasta APPDATA.");
        }
        
		PATH_REPOSITORY_USER_HOME = System.getProperty("user.home");
		
		// A backslash is added only when the base path does not already end with one, so
		// "C:\Users\x\AppData" becomes "C:\Users\x\AppData\Selranix" with no doubled separator.
		PATH_REPOSITORY_USER_APPDATA_SELRANIX = PATH_REPOSITORY_USER_APPDATA.charAt(PATH_REPOSITORY_USER_APPDATA.length()-1)!='\\'?PATH_REPOSITORY_USER_APPDATA+'\\'+"Selranix":PATH_REPOSITORY_USER_APPDATA+"Selranix";
		PATH_REPOSITORY_USER_HOME_SELRANIX	= PATH_REPOSITORY_USER_HOME.charAt(PATH_REPOSITORY_USER_HOME.length()-1)!='\\'?PATH_REPOSITORY_USER_HOME+'\\'+PATH_APP_SELRANIX:PATH_REPOSITORY_USER_HOME+PATH_APP_SELRANIX;	
	}

	public String getRepositoryPath() {
		try {
	        // Each file name goes through Utils.asHex, just as addRepositoryPath does on Windows,
	        // so both methods point at the same files.
	        String name1="PGREPP", name2="PGREPS", name3="PGREPT", name4="PGREPQ";
	        StringBuilder entireKey = new StringBuilder();
	        name1 = Utils.asHex(name1.getBytes());
	        name2 = Utils.asHex(name2.getBytes());
	        name3 = Utils.asHex(name3.getBytes());
	        name4 = Utils.asHex(name4.getBytes());
			String chaveParte1  = Utils.ReadTextFromFile(PATH_REPOSITORY_USER_APPDATA_SELRANIX+File.separator+name1);
			String chaveParte2  = Utils.ReadTextFromFile(PATH_REPOSITORY_USER_APPDATA_SELRANIX+File.separator+name2);
			String chaveParte3  = Utils.ReadTextFromFile(PATH_REPOSITORY_USER_HOME_SELRANIX+File.separator+name3);
			String chaveParte4  = Utils.ReadTextFromFile(PATH_REPOSITORY_USER_HOME_SELRANIX+File.separator+name4);
			entireKey.append(chaveParte1);
			entireKey.append(chaveParte2);
			entireKey.append(chaveParte3);
			entireKey.append(chaveParte4);
			return entireKey.toString();
		} catch (Exception e) {
			System.out.println("Erro(getRepositoryPath)-"+e.getMessage());
			return "";
		}
	}
	
	private void deleteRepositoryPath() {
		try {
			Utils.deleteDirectory(PATH_REPOSITORY_USER_APPDATA_SELRANIX);
			Utils.deleteDirectory(PATH_REPOSITORY_USER_HOME_SELRANIX);
		} catch (Exception e) {
			System.out.println("Erro(deleteRepository)="+e.getMessage());
		}
	}
	
	public void addRepositoryPath(String repoPrivateKey) throws IOException {
		
		// Old parts are removed first. A failure here is only printed, so writing still goes
		// ahead.
		deleteRepositoryPath();
		
        String name1="PGREPP", name2="PGREPS", name3="PGREPT", name4="PGREPQ";
        String part1=null, part2=null, part3=null, part4=null;
        String OS = System.getProperty("os.name");
        // The key is split only when os.name contains "windows".
        if (OS.toLowerCase().indexOf("windows") != -1)
        {
        	// divide a chave em quatro partes, gravadas em pastas distintas
        	if(repoPrivateKey.length()>4){       		
        		// The first three parts get length/4 characters each and the last part takes the
        		// remainder. A 32-character key gives four parts of 8, and a 10-character key
        		// gives parts of 2, 2, 2 and 4.
        		int pos = repoPrivateKey.length()/4;
        		part1 = repoPrivateKey.substring(0,pos);
        		part2 = repoPrivateKey.substring(pos,pos*2);
        		part3 = repoPrivateKey.substring(pos*2,pos*3);
        		part4 = repoPrivateKey.substring(pos*3);
        	}else{
        		// A key of four characters or fewer is stored whole in the first file, and the
        		// other three files are written empty.
        		part1 = repoPrivateKey;
        		part2 = part3 = part4 = "";
        	}//end else      	
            name1 = Utils.asHex(name1.getBytes());
            name2 = Utils.asHex(name2.getBytes());
            name3 = Utils.asHex(name3.getBytes());
            name4 = Utils.asHex(name4.getBytes());
		}//end if
		try {
			Utils.verifyDirectory(PATH_REPOSITORY_USER_APPDATA_SELRANIX);
			Utils.hideDirectory(PATH_REPOSITORY_USER_APPDATA_SELRANIX);
			Utils.verifyDirectory(PATH_REPOSITORY_USER_HOME_SELRANIX);
			Utils.hideDirectory(PATH_REPOSITORY_USER_HOME_SELRANIX);
			// Parts one and two go under APPDATA and parts three and four under the home
			// directory, in the same order getRepositoryPath reads them back.
			File f1 = new File(PATH_REPOSITORY_USER_APPDATA_SELRANIX+File.separator+name1);
			Utils.saveFile(f1,part1.getBytes());
			File f2 = new File(PATH_REPOSITORY_USER_APPDATA_SELRANIX+File.separator+name2);
			Utils.saveFile(f2,part2.getBytes());
			File f3 = new File(PATH_REPOSITORY_USER_HOME_SELRANIX+File.separator+name3);
			Utils.saveFile(f3,part3.getBytes());	
			File f4 = new File(PATH_REPOSITORY_USER_HOME_SELRANIX+File.separator+name4);
			Utils.saveFile(f4,part4.getBytes());
		} catch (Exception e) {
			// The failure is printed and passed on, so the caller knows the key was not saved.
			System.out.println("Erro(addRepository)-"+e.getMessage());
			throw e;
		}
	}
	
}
