package com.ixlaren.android.pe.data;

public class MailItem
{
    public long id = 0;
    public int type = 0;
    public long time = 0;
    public String title = "";
    public String sender = "";
    public String content = "";
    public int status = 0;
    public int flag = 0;
    public long expireTime = 0;
    public int level = 0;
    public int kind = 0;
    public int reward = 0;
    public int extra = 0;
    public int position;
    public boolean read = false;
    public int count;
    public long sequence = 0;
    /** Poster, or the partner in a conversation list; what the row shows. */
    public String name = "";
    /** Poster's or partner's user id. */
    public long userId = 0;
    public int channel = 0;
    /** Report shared in the post; 0 when none. */
    public long reportId = 0;
    public boolean voted = false;
    public int plusPoints = 0;
    public int minusPoints = 0;
    /** 0 unread, 1 read. */
    public int readState = 0;
    public int bold = 0;
    public int italic = 0;
    /** Text colour; 0 keeps the default. */
    public int color = 0;
    
    /**
     * The count appears only above one. Name "Report" with count 3 gives "Report (3)"; counts 0
     * and 1 show the name alone.
     */
    @Override
    public String toString()
    {
        return count > 1 ? name+" ("+count+")" : name; 
    }
}
