package edu.bellalia.dblab.itcomp.client;

import java.util.List;
import java.util.Map;

public interface PStore {
	//returns results of query aggregated from cache
	QueryResult query(String query);
	//returns map from cache key to value for each value required by query 
	Map<String, CachedValue> getCachedValues(QueryResult result);
	//return String list of keys required by query
	List<String> getKeysFromQuery(String query);
	String getKeyFromQuery(String query);
	//make dml changes against database
	DmlResult dml(String dmlQuery);
	List<String> getKeysFromDml(String dmlQuery);
	//update stored values in cache
	void updateCachedValue(String key, Map<String, CachedValue> data);
	
	byte [] serialize(CachedValue value);
	CachedValue deserialize(char recordType, byte [] key, byte [] payload);
	//for local memory buffer
	int getHashCode(String key);
	//for local memory buffer
	CachedValue bufferChanges(int hashCode, CachedValue query, String keystring);
	//for local memory buffer
	void applyBufferWrite(int hashCode, CachedValue mapper);
	//required for bufferchanges
	QueryResult queryResultFromCachedValues(String query, Map<String, CachedValue> values);
}
