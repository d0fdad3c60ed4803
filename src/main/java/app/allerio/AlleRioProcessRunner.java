/*
 * Starts a command's arguments as a child process in its working directory and collects the exit
 * code and output into an AlleRioExecutionResult. stdout and stderr stay separate, and two reader
 * threads drain them, echoing each line to the JVM's standard output with a stream tag. When the
 * command names a Java executable other than plain java, the child's environment gets
 * POSTQ_JAVA_PATH and, where one can be derived, JAVA_HOME. A failed start and an interruption
 * both surface as IllegalStateException.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioCommand;
import com.evnonex.codescanner.domain.model.scanning.opengrepexecution.AlleRioExecutionResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs an AlleRio command as a child process, capturing and echoing stdout and stderr line by
 * line.
 */
public final class AlleRioProcessRunner {
    
    public AlleRioExecutionResult execute(AlleRioCommand command) {
        
        ProcessBuilder builder=new ProcessBuilder(command.arguments());
        
        builder.directory(command.workingDirectory().toFile());
        // Keeping stderr apart lets the result report the two streams separately.
        builder.redirectErrorStream(false);
        
        configureJavaRuntime(builder, command.javaExecutable());
        
        Process process=null;
        
        try {
            
            process=builder.start();
            
            // Each list is filled by one reader thread and read here only after that thread has
            // been joined.
            List<String> stdout=Collections.synchronizedList(new ArrayList<>());
            List<String> stderr=Collections.synchronizedList(new ArrayList<>());
            
            // The readers must run before waitFor, because a child that fills an undrained pipe
            // blocks and never exits.
            Thread outReader=startStreamReader(process.getInputStream(),stdout, "stdout");
            Thread errReader=startStreamReader(process.getErrorStream(),stderr, "stderr");
            
            int exitCode=process.waitFor();
            
            // Joining after waitFor ensures that every line up to end of stream is in the lists
            // before they go into the result.
            outReader.join();
            errReader.join();
            
            return new AlleRioExecutionResult(command, exitCode, stdout, stderr);
            
        } catch (IOException ex) {
            throw new IllegalStateException("Unable to start AlleRio process. Configure --allerio-path or add a supported AlleRio executable to PATH.", ex);
            
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers can still see the interruption. The child is
            // stopped, which also ends its stream readers; only waiting can be interrupted, so it
            // has started by then.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("AlleRio process was interrupted", ex);
        }
    }
    
    /**
     * The inherited environment is left alone for null, blank or plain java. Changes made through
     * builder.environment() affect only this child, not the JVM.
     */
    private static void configureJavaRuntime(ProcessBuilder builder, String javaExecutable) {
        
        if (javaExecutable==null || javaExecutable.isBlank() || "java".equals(javaExecutable))
            return;
        
        Map<String, String> environment=builder.environment();
        environment.put("POSTQ_JAVA_PATH", javaExecutable);
        
        String javaHome=javaHomeFromJavaExecutable(javaExecutable);
        
        if (javaHome!=null)
            environment.put("JAVA_HOME", javaHome);
        
        
    }
    
    // Returns the parent of the executable's "bin" directory, or null when the executable is not inside one.
    private static String javaHomeFromJavaExecutable(String javaExecutable) {
        
        // For example, /opt/jdk/bin/java gives /opt/jdk. /usr/local/java has the parent local, so
        // the result is null, and a bare java has no parent, so it is also null.
        Path javaPath=Path.of(javaExecutable);
        Path binDirectory=javaPath.getParent();
        
        // A root parent has no file name, as for /java, and the null check covers that case.
        boolean validBinDirectory=binDirectory!=null && binDirectory.getFileName()!=null && "bin".equals(binDirectory.getFileName().toString());
        
        if (!validBinDirectory)
            return null;
        
        Path javaHome=binDirectory.getParent();
        
        return javaHome==null ? null : javaHome.toString();
        
    }
    
    /**
     * Starts one thread per stream right away; execute joins it after the child exits.
     */
    private Thread startStreamReader(InputStream inputStream, List<String> target, String name) {
        Thread thread=new Thread(
                ()->readStream(inputStream, target, name)
                );
        thread.start();
        return thread;
    }
    
    
    /**
     * Reads UTF-8 lines until end of stream, which comes when the child closes the pipe or is
     * destroyed. A read failure is not thrown; its message is added as one more line to the same
     * list, so it still appears in the result.
     */
    static void readStream(InputStream inputStream, List<String> target, String name) {
        
        try(BufferedReader reader=new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            
            String line;
            
            while ((line=reader.readLine()) != null) {
                target.add(line);
                logLine(name, line);
            }
            
        } catch (IOException ex) {
            String message="Unable to read process stream: " + ex.getMessage();
            target.add(message);
            logLine(name, message);
        }
    }
    
    private static void logLine(String streamName, String line) {
        // A stderr line, for example, prints as [AlleRio][stderr] text, on standard output like
        // every other line.
        System.out.println("[AlleRio][" + streamName + "] " + line);
    }
    
    
    
}
