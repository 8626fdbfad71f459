/*
 * Runs an external command with stderr merged into stdout, discards all its output and waits for
 * it to end without checking the exit code; a start failure is only printed, while an interrupt
 * exits with status 1.
 */
package Cassandra.utils;

import java.io.IOException;
import java.util.Arrays;

public class CommandRunner {
  
  public String[] command = new String[0];
  
  public CommandRunner(String[] command){
    this.command = command;
  }
  
  public void run(){
    try{
      // The output is discarded, so a full pipe cannot block the child.
      Process p = new ProcessBuilder(this.command).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      p.waitFor();
    }catch(IOException e){
      System.err.println("Failed to run:\n\t"+Arrays.toString(this.command)+"\nMust Exit");
      e.printStackTrace();
    } catch (InterruptedException e) {
      System.err.println("Command interrupted:\n\t"+Arrays.toString(this.command)+"\nMust Exit");
      e.printStackTrace();
      System.exit(1);
    }    
  }
}
