/*
 * Holds one queue's state: its open or paused status, waiting group count, table count and current
 * ticket number. The constructor sets all four values and each can be changed by a setter. It
 * implements Serializable, so it can be stored with Java serialization, for example in a Bundle.
 */
package com.galvivia.hotpot12.ec;

import java.io.Serializable;

public class QueueStatus implements Serializable {

    // 0:為開放取號,1:暫停開放取號
    final static int STATUS_ENABLE = 0;
    /**
     * QueueInfoFragment checks only these two values when styling the ticket buttons. Any other
     * value leaves a button unstyled.
     */
    final static int STATUS_DISABLE = 1;

    // member variable
    private int Status;
    private int WaitingCount;
    private int TableCount;

    private String TicketNumber;

    public QueueStatus(int status, int waitingcount, int tablecount, String ticketno) {
        Status = status;
        WaitingCount = waitingcount;
        TableCount = tablecount;
        TicketNumber = ticketno;
    }

	// getter & setter of Status
    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    // getter & setter of WaitingCount
    public int getWaitingCount() {
        return WaitingCount;
    }

    public void setWaitingCount(int waitingcount) {
        this.WaitingCount = waitingcount;
    }

    // getter & setter of TableCount
    public int getTableCount() {
        return TableCount;
    }

    public void setTableCount(int tablecount) {
        this.TableCount = tablecount;
    }

    // getter & setter of TicketNumber
    public String getTicketNumber() {
        return TicketNumber;
    }

    public void setTicketNumber(String ticketno) {
        this.TicketNumber = ticketno;
    }


}
