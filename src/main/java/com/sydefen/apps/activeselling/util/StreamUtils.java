/*
 * Reads an entire stream into a String, either as it stands or through gzip. Each line is ended
 * with "\n". The input stream is closed whether decoding succeeds or fails.
 */
package com.sydefen.apps.activeselling.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class StreamUtils {

	public static String readStream(InputStream is, Boolean isCompressed) throws IOException{

		  InputStreamReader isr =  null;
		  // isCompressed is a boxed Boolean, so passing null throws when it is unboxed here.
		  if(isCompressed){
			  try{
				  isr = new InputStreamReader(new GZIPInputStream(is));
			  }
			  catch(IOException e){
				  // A bad gzip header is still an error for the caller, but is is closed first.
				  is.close();
				  throw e;
			  }
		  }else{
			  // No charset is given, so the platform default decodes the bytes.
			  isr = new InputStreamReader(is);
		  }

		  BufferedReader reader = new BufferedReader(isr );
		  StringBuilder sb = new StringBuilder();
		  String line  = null;
		  try {
			  while((line = reader.readLine())!=null){
				  // readLine drops line breaks, so "a\r\nb" comes back as "a\nb\n".
				  sb.append(line + "\n");
			  }
		  }
		  catch(IOException e){
			  // A read error is only logged, and the caller gets the lines read before it.
			  e.printStackTrace();
		  }
		  finally{
			  try{
				  is.close();
			  }
			  catch(IOException e){
				  e.printStackTrace();
			  }
		  }

		  return sb.toString();
	}
}
