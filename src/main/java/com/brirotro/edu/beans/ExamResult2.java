package com.brirotro.edu.beans;

/**
 * One exam result of the result list, from the server or from the "results" table. stdDiv reads
 * "[standard-division]"; showTotal and showPercentage are "1" when totalMarks and percentage are
 * to be shown.
 */
public class ExamResult2 {

    public int resultId;
    public String examName;
    public String resultDate;
    public String details;
    public String stdDiv;
    public String showTotal;
    public String showPercentage;
    public String totalMarks;
    public String percentage;

    public ExamResult2() {
    }

    public ExamResult2(int resultId, String title, String resultDate, String resultDetails, String stdDiv) {
        this.resultId = resultId;
        this.examName = title;
        this.resultDate = resultDate;
        this.details = resultDetails;
        this.stdDiv = stdDiv;
    }

    public ExamResult2(int resultId, String title, String resultDate, String resultDetails, String stdDiv,
                       String showTotal, String showPercentage, String totalMarks, String percentage) {
        this(resultId, title, resultDate, resultDetails, stdDiv);
        this.showTotal = showTotal;
        this.showPercentage = showPercentage;
        this.totalMarks = totalMarks;
        this.percentage = percentage;
    }
}
