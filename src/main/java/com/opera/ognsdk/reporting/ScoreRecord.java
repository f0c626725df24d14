package com.opera.ognsdk.reporting;

/**
 * Class which record the score item
 * 
 */
class ScoreRecord {

	/**
	 * These defaults hold only until the setters run. getScores reads NULL level and levelcleared
	 * columns back as null.
	 */
	private String label = "";
	private Long score = 0L;
	private Integer level = 0;
	private Boolean levelCleared = false;
	private String timestamp = "";
	
	public ScoreRecord() {
		
	}
	
	protected String getLabel() {
		return label;
	}
	protected void setScore(long score) {
		this.score = score;
	}
	protected void setLevelCleared(Boolean levelCleared) {
		this.levelCleared = levelCleared;
	}
	protected void setLevel(Integer level) {
		this.level = level;
	}
	protected void setLabel(String label) {
		this.label = label;
	}
	protected Long getScore() {
		return score;
	}
	protected void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	protected Integer getLevel() {
		return level;
	}
	protected Boolean getLevelCleared() {
		return levelCleared;
	}
	protected String getTimestamp() {
		return timestamp;
	}
}
