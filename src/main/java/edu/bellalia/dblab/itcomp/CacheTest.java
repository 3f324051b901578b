/*
 * Repeatedly appends an insert log record under the cache key "0" and reads the value back to
 * print its size. When the append fails, the value is rebuilt. If nothing is cached, it becomes a
 * 4-byte block number 0 followed by the record. Otherwise the current value is copied to
 * "0-<block>" and a new value starts with the next block number.
 */
package edu.bellalia.dblab.itcomp;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.itcomp.server.TreePartition;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CacheTest
{
    
    public static void TestAppend(String poolName) throws IOException{
        MemcachedClient mc = new MemcachedClient(poolName);
        for (int i=0;i<100000;i++){
                String cachedKey="scan_5_limit5";
                //insert log in cache
                int pid=0;
            try {
                // Builds the record with action 'I' and the query key "scan_5_limit5".
                byte[] logBytes = TreePartition.createInsertLogBytes('I', 0, 10, 20,cachedKey);
                
                int hashcode=0;
                String logkey =String.valueOf(pid);
                try {
                    System.out.println("Adding " + logBytes.length);
                    // A false result sends the loop into the rebuild branch below.
                    boolean result = mc.append(logkey, hashcode,logBytes, true);
                    
                    byte[] payload=(byte[]) mc.get(logkey, hashcode, false);
                    if (payload!=null)
                        System.out.println(payload.length);
                    if (!result){
                        //find the logs that are cached
                       
                        byte[] v = (byte[]) mc.get(logkey, hashcode, false);
                        if (v==null) {
                            //create a node
                            ByteBuffer buffer2 = ByteBuffer.allocate((logBytes.length) + 4);
                            buffer2.putInt(0);                                                
                            buffer2.put(logBytes);
                            mc.set(logkey, buffer2.array(), hashcode,true);
                        } else {
                            ByteBuffer buff= ByteBuffer.wrap(v);
                            // If the stored block number is 3, the old value is kept under "0-3"
                            // and the new value starts with 4.
                            int lbn= buff.getInt();
                            
                            String key= pid + "-" + lbn;
                            mc.set(key, v, hashcode);
                            ByteBuffer buffer2 = ByteBuffer.allocate((logBytes.length) + 4);
                            lbn= lbn + 1;
                            buffer2.putInt(lbn);                                                
                            buffer2.put(logBytes);
                            mc.set(logkey, buffer2.array(), hashcode,true);
                            
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }        
    }

}
