package com.obvifen.event;

/**
 * 删除报告: remove the record with this id from the report list.
 */
public class DeleteReportEvent {
    private int id;

    public DeleteReportEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
