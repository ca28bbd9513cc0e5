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
    
    /**
     * The count appears only above one. Title "Report" with count 3 gives "Report (3)"; counts 0
     * and 1 show the title alone.
     */
    @Override
    public String toString()
    {
        return count > 1 ? title+" ("+count+")" : title; 
    }
}
