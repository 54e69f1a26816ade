/*
 * Represents a user within a book by id, nickname and membership flag, and builds Member lists
 * from a JSON array, mapping the JSON's numeric flags onto this class's own constants.
 */
package me.hada.onenote.data;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Member {
	
	/**
	 * Local flag values; these are not the numbers used in the JSON, which parseToMembers
	 * translates.
	 */
	public final static int kWait = -1;
	public final static int kNormal = 0;
	public final static int kRemoved = -2;
	
	private final String userId;
	private String nickname;
	
	private int flag;
	
	public Member(String id, String nickname,int flag) {
		this.userId = id;
		this.nickname = nickname;
		this.flag=flag;
	}

	public int getFlag() {
		return flag;
	}

	void setFlag(int flag) {
		this.flag = flag;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public final String getId()
	{
		return userId;
	}

	void setNickname(String nick) {
		this.nickname=nick;
	}
	
	private final static String kWaitMemberStr="\u5df2\u9080\u8bf7\uff0c\u672a\u52a0\u5165";
	private final static String kNormalMemberStr = "";
	
	/**
	 * Returns the fixed waiting text for kWait, an empty string for kNormal, and null for kRemoved
	 * or any other flag.
	 */
	public String getFlagString(){
		if(kWait==flag)
			return kWaitMemberStr;
		else if(kNormal==flag)
			return kNormalMemberStr;
		return null;
	}
	
	/*解析book 的成员*/
	public static Vector<Member> parseToMembers(JSONArray memArray) throws JSONException{
		// Null or empty input yields null, not an empty Vector. Example:
		// [{"user_id":"u1","flag":1}] gives one Member with flag kWait (-1) and a null nickname.
		if(null==memArray||0==memArray.length())
			return null;
		Vector<Member> mems=null;
		int len=memArray.length();
		mems=new Vector<Member>();
		for(int i=0;i!=len;++i)
		{
			JSONObject memJson=memArray.getJSONObject(i);
			String userId=memJson.getString("user_id");
			String nickname=null;
			if(!memJson.isNull("nickname"))
			{
				nickname=memJson.getString("nickname");
			}
			
			// JSON 0 maps to kNormal, -1 to kRemoved, 1 to kWait; a missing flag or any other
			// value stays kNormal.
			int flag=0;
			if(!memJson.isNull("flag"))
			{
				flag=memJson.getInt("flag");
				if(0==flag)
					flag=Member.kNormal;
				else if(-1==flag)
					flag=Member.kRemoved;
				else if(1==flag)
					flag=Member.kWait;
				else
					flag=Member.kNormal;
			}
			Member mem=new Member(userId,nickname,flag);
			mems.add(mem);
		}
		return mems;
	}
}
