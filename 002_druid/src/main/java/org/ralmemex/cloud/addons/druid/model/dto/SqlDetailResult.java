/*
 * Holds a parsed SQL detail response: a top-level result code plus a ContentBean of per-statement
 * statistics, such as counts, times, histograms, error details and parsed parts of the SQL. Each
 * field carries a fastjson2 JSONField name that binds it to one exact JSON key. Most keys are
 * capitalised (ExecuteCount, SQL, ID), but the parsed* and formattedSql keys are lowercase.
 * Neither class holds logic: each getter returns its field and each setter overwrites it.
 */
package org.ralmemex.cloud.addons.druid.model.dto;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;

/**
 * Has only the implicit no-argument constructor, so every field starts at 0 or null until a setter
 * or the JSON reader assigns it.
 */
public class SqlDetailResult {

	/**
	 * Bound to the key ResultCode. As an int it reads 0 when the key is absent, so a zero code
	 * can't be told apart from a missing one.
	 */
	@JSONField(name = "ResultCode")
	private int resultCode;
	/**
	 * Null when the Content key is missing or null, so check it before reading any statistic.
	 */
	@JSONField(name = "Content")
	private ContentBean content;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public ContentBean getContent() {
		return content;
	}

	public void setContent(ContentBean content) {
		this.content = content;
	}

	/**
	 * Static, so it can be created without an enclosing SqlDetailResult instance, which a JSON
	 * reader needs to build it on its own.
	 */
	public static class ContentBean {

		/**
		 * Counter and time fields are primitive int, so a missing key leaves 0 rather than null.
		 * No unit is fixed here; each value is stored exactly as given.
		 */
		@JSONField(name = "ExecuteAndResultSetHoldTime")
		private int executeAndResultSetHoldTime;
		/**
		 * The LastError* fields, URL, Name, DataSource, File and LastSlowParameters are typed
		 * Object, so whatever JSON value arrives is kept as it is: a string, a number, a nested
		 * object, an array or null. Check the runtime type before casting any of them.
		 */
		@JSONField(name = "LastErrorMessage")
		private Object lastErrorMessage;
		@JSONField(name = "InputStreamOpenCount")
		private int inputStreamOpenCount;
		@JSONField(name = "BatchSizeTotal")
		private int batchSizeTotal;
		@JSONField(name = "FetchRowCountMax")
		private int fetchRowCountMax;
		@JSONField(name = "ErrorCount")
		private int errorCount;
		@JSONField(name = "BatchSizeMax")
		private int batchSizeMax;
		@JSONField(name = "URL")
		private Object url;
		@JSONField(name = "Name")
		private Object name;
		@JSONField(name = "LastErrorTime")
		private Object lastErrorTime;
		@JSONField(name = "ReaderOpenCount")
		private int readerOpenCount;
		/**
		 * The name is written in the case the key has in the JSON, which here is lowercase, unlike
		 * most keys in this class.
		 */
		@JSONField(name = "parsedRelationships")
		private String parsedRelationships;
		@JSONField(name = "EffectedRowCountMax")
		private int effectedRowCountMax;
		@JSONField(name = "LastErrorClass")
		private Object lastErrorClass;
		@JSONField(name = "InTransactionCount")
		private int inTransactionCount;
		@JSONField(name = "LastErrorStackTrace")
		private Object lastErrorStackTrace;
		@JSONField(name = "ResultSetHoldTime")
		private int resultSetHoldTime;
		@JSONField(name = "TotalTime")
		private int totalTime;
		/**
		 * Bound to the all-caps key ID, which is separate from the Name key. As an int, a missing
		 * ID reads as 0.
		 */
		@JSONField(name = "ID")
		private int id;
		@JSONField(name = "ConcurrentMax")
		private int concurrentMax;
		@JSONField(name = "RunningCount")
		private int runningCount;
		@JSONField(name = "FetchRowCount")
		private int fetchRowCount;
		@JSONField(name = "parsedFields")
		private String parsedFields;
		/**
		 * Kept as a String with no date parsing, so ordering or comparing these times is left to
		 * callers. LastTime is handled the same way.
		 */
		@JSONField(name = "MaxTimespanOccurTime")
		private String maxTimespanOccurTime;
		@JSONField(name = "LastSlowParameters")
		private Object lastSlowParameters;
		@JSONField(name = "ReadBytesLength")
		private int readBytesLength;
		/**
		 * Stored as a plain String, like the parsed* fields, so any structure inside the text is
		 * left for callers to interpret.
		 */
		@JSONField(name = "formattedSql")
		private String formattedSql;
		@JSONField(name = "DbType")
		private String dbType;
		@JSONField(name = "DataSource")
		private Object dataSource;
		/**
		 * The statement text as received. formattedSql comes from its own key and is not derived
		 * from this one anywhere in this class.
		 */
		@JSONField(name = "SQL")
		private String sql;
		/**
		 * A long rather than an int, so hash values beyond the int range fit without truncation.
		 */
		@JSONField(name = "HASH")
		private long hash;
		@JSONField(name = "LastError")
		private Object lastError;
		@JSONField(name = "MaxTimespan")
		private int maxTimespan;
		@JSONField(name = "parsedTable")
		private String parsedTable;
		@JSONField(name = "parsedOrderbycolumns")
		private String parsedOrderbycolumns;
		@JSONField(name = "BlobOpenCount")
		private int blobOpenCount;
		@JSONField(name = "ExecuteCount")
		private int executeCount;
		@JSONField(name = "EffectedRowCount")
		private int effectedRowCount;
		@JSONField(name = "ReadStringLength")
		private int readStringLength;
		@JSONField(name = "File")
		private Object file;
		@JSONField(name = "ClobOpenCount")
		private int clobOpenCount;
		@JSONField(name = "LastTime")
		private String lastTime;
		@JSONField(name = "parsedConditions")
		private String parsedConditions;
		/**
		 * Histogram buckets arrive as JSON arrays and are kept as lists in array order. An absent
		 * key leaves null, while an empty array gives an empty list.
		 */
		@JSONField(name = "EffectedRowCountHistogram")
		private List<Integer> effectedRowCountHistogram;
		@JSONField(name = "Histogram")
		private List<Integer> histogram;
		@JSONField(name = "ExecuteAndResultHoldTimeHistogram")
		private List<Integer> executeAndResultHoldTimeHistogram;
		@JSONField(name = "FetchRowCountHistogram")
		private List<Integer> fetchRowCountHistogram;

		/**
		 * The accessors from here on are plain: none of them validates, converts or copies its
		 * value.
		 */
		public int getExecuteAndResultSetHoldTime() {
			return executeAndResultSetHoldTime;
		}

		public void setExecuteAndResultSetHoldTime(int executeAndResultSetHoldTime) {
			this.executeAndResultSetHoldTime = executeAndResultSetHoldTime;
		}

		public Object getLastErrorMessage() {
			return lastErrorMessage;
		}

		public void setLastErrorMessage(Object lastErrorMessage) {
			this.lastErrorMessage = lastErrorMessage;
		}

		public int getInputStreamOpenCount() {
			return inputStreamOpenCount;
		}

		public void setInputStreamOpenCount(int inputStreamOpenCount) {
			this.inputStreamOpenCount = inputStreamOpenCount;
		}

		public int getBatchSizeTotal() {
			return batchSizeTotal;
		}

		public void setBatchSizeTotal(int batchSizeTotal) {
			this.batchSizeTotal = batchSizeTotal;
		}

		public int getFetchRowCountMax() {
			return fetchRowCountMax;
		}

		public void setFetchRowCountMax(int fetchRowCountMax) {
			this.fetchRowCountMax = fetchRowCountMax;
		}

		public int getErrorCount() {
			return errorCount;
		}

		public void setErrorCount(int errorCount) {
			this.errorCount = errorCount;
		}

		public int getBatchSizeMax() {
			return batchSizeMax;
		}

		public void setBatchSizeMax(int batchSizeMax) {
			this.batchSizeMax = batchSizeMax;
		}

		public Object getUrl() {
			return url;
		}

		public void setUrl(Object url) {
			this.url = url;
		}

		public Object getName() {
			return name;
		}

		public void setName(Object name) {
			this.name = name;
		}

		public Object getLastErrorTime() {
			return lastErrorTime;
		}

		public void setLastErrorTime(Object lastErrorTime) {
			this.lastErrorTime = lastErrorTime;
		}

		public int getReaderOpenCount() {
			return readerOpenCount;
		}

		public void setReaderOpenCount(int readerOpenCount) {
			this.readerOpenCount = readerOpenCount;
		}

		public String getParsedRelationships() {
			return parsedRelationships;
		}

		public void setParsedRelationships(String parsedRelationships) {
			this.parsedRelationships = parsedRelationships;
		}

		public int getEffectedRowCountMax() {
			return effectedRowCountMax;
		}

		public void setEffectedRowCountMax(int effectedRowCountMax) {
			this.effectedRowCountMax = effectedRowCountMax;
		}

		public Object getLastErrorClass() {
			return lastErrorClass;
		}

		public void setLastErrorClass(Object lastErrorClass) {
			this.lastErrorClass = lastErrorClass;
		}

		public int getInTransactionCount() {
			return inTransactionCount;
		}

		public void setInTransactionCount(int inTransactionCount) {
			this.inTransactionCount = inTransactionCount;
		}

		public Object getLastErrorStackTrace() {
			return lastErrorStackTrace;
		}

		public void setLastErrorStackTrace(Object lastErrorStackTrace) {
			this.lastErrorStackTrace = lastErrorStackTrace;
		}

		public int getResultSetHoldTime() {
			return resultSetHoldTime;
		}

		public void setResultSetHoldTime(int resultSetHoldTime) {
			this.resultSetHoldTime = resultSetHoldTime;
		}

		public int getTotalTime() {
			return totalTime;
		}

		public void setTotalTime(int totalTime) {
			this.totalTime = totalTime;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getConcurrentMax() {
			return concurrentMax;
		}

		public void setConcurrentMax(int concurrentMax) {
			this.concurrentMax = concurrentMax;
		}

		public int getRunningCount() {
			return runningCount;
		}

		public void setRunningCount(int runningCount) {
			this.runningCount = runningCount;
		}

		public int getFetchRowCount() {
			return fetchRowCount;
		}

		public void setFetchRowCount(int fetchRowCount) {
			this.fetchRowCount = fetchRowCount;
		}

		public String getParsedFields() {
			return parsedFields;
		}

		public void setParsedFields(String parsedFields) {
			this.parsedFields = parsedFields;
		}

		public String getMaxTimespanOccurTime() {
			return maxTimespanOccurTime;
		}

		public void setMaxTimespanOccurTime(String maxTimespanOccurTime) {
			this.maxTimespanOccurTime = maxTimespanOccurTime;
		}

		public Object getLastSlowParameters() {
			return lastSlowParameters;
		}

		public void setLastSlowParameters(Object lastSlowParameters) {
			this.lastSlowParameters = lastSlowParameters;
		}

		public int getReadBytesLength() {
			return readBytesLength;
		}

		public void setReadBytesLength(int readBytesLength) {
			this.readBytesLength = readBytesLength;
		}

		public String getFormattedSql() {
			return formattedSql;
		}

		public void setFormattedSql(String formattedSql) {
			this.formattedSql = formattedSql;
		}

		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public Object getDataSource() {
			return dataSource;
		}

		public void setDataSource(Object dataSource) {
			this.dataSource = dataSource;
		}

		public String getSql() {
			return sql;
		}

		public void setSql(String sql) {
			this.sql = sql;
		}

		public long getHash() {
			return hash;
		}

		public void setHash(long hash) {
			this.hash = hash;
		}

		public Object getLastError() {
			return lastError;
		}

		public void setLastError(Object lastError) {
			this.lastError = lastError;
		}

		public int getMaxTimespan() {
			return maxTimespan;
		}

		public void setMaxTimespan(int maxTimespan) {
			this.maxTimespan = maxTimespan;
		}

		public String getParsedTable() {
			return parsedTable;
		}

		public void setParsedTable(String parsedTable) {
			this.parsedTable = parsedTable;
		}

		public String getParsedOrderbycolumns() {
			return parsedOrderbycolumns;
		}

		public void setParsedOrderbycolumns(String parsedOrderbycolumns) {
			this.parsedOrderbycolumns = parsedOrderbycolumns;
		}

		public int getBlobOpenCount() {
			return blobOpenCount;
		}

		public void setBlobOpenCount(int blobOpenCount) {
			this.blobOpenCount = blobOpenCount;
		}

		public int getExecuteCount() {
			return executeCount;
		}

		public void setExecuteCount(int executeCount) {
			this.executeCount = executeCount;
		}

		public int getEffectedRowCount() {
			return effectedRowCount;
		}

		public void setEffectedRowCount(int effectedRowCount) {
			this.effectedRowCount = effectedRowCount;
		}

		public int getReadStringLength() {
			return readStringLength;
		}

		public void setReadStringLength(int readStringLength) {
			this.readStringLength = readStringLength;
		}

		public Object getFile() {
			return file;
		}

		public void setFile(Object file) {
			this.file = file;
		}

		public int getClobOpenCount() {
			return clobOpenCount;
		}

		public void setClobOpenCount(int clobOpenCount) {
			this.clobOpenCount = clobOpenCount;
		}

		public String getLastTime() {
			return lastTime;
		}

		public void setLastTime(String lastTime) {
			this.lastTime = lastTime;
		}

		public String getParsedConditions() {
			return parsedConditions;
		}

		public void setParsedConditions(String parsedConditions) {
			this.parsedConditions = parsedConditions;
		}

		/**
		 * Returns the stored list itself, not a copy, so changes made through it show up in this
		 * bean.
		 */
		public List<Integer> getEffectedRowCountHistogram() {
			return effectedRowCountHistogram;
		}

		/**
		 * Keeps the reference it is given, so later changes to the caller's list are visible here
		 * too.
		 */
		public void setEffectedRowCountHistogram(List<Integer> effectedRowCountHistogram) {
			this.effectedRowCountHistogram = effectedRowCountHistogram;
		}

		public List<Integer> getHistogram() {
			return histogram;
		}

		public void setHistogram(List<Integer> histogram) {
			this.histogram = histogram;
		}

		public List<Integer> getExecuteAndResultHoldTimeHistogram() {
			return executeAndResultHoldTimeHistogram;
		}

		public void setExecuteAndResultHoldTimeHistogram(List<Integer> executeAndResultHoldTimeHistogram) {
			this.executeAndResultHoldTimeHistogram = executeAndResultHoldTimeHistogram;
		}

		/**
		 * Like the other histogram getters, this returns null when the key was absent from the
		 * JSON.
		 */
		public List<Integer> getFetchRowCountHistogram() {
			return fetchRowCountHistogram;
		}

		public void setFetchRowCountHistogram(List<Integer> fetchRowCountHistogram) {
			this.fetchRowCountHistogram = fetchRowCountHistogram;
		}
	}
}
