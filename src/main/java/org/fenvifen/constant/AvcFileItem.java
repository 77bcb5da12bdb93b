/*
 * Holds a file's name and path. The constructor takes the name first, then the path.
 */
package org.fenvifen.constant;

public class AvcFileItem 
{
	public AvcFileItem(String fileName,String filePath)		
	{
		this.strFilePath = filePath;
		this.strFileNmae = fileName;

	}
	
	public String getFileName(){
		return this.strFileNmae;
	}
	
	public String getFilePath(){
		return this.strFilePath;
	}
	
	public void setFileName(String fileName){
		this.strFileNmae = fileName;
	}

	public void setFilePath(String filePath){
		this.strFilePath = filePath;
	}
	
	private String strFilePath;

	private String strFileNmae;
}
