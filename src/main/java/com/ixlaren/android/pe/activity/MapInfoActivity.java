/*
 * Shows a detail panel for one map tile and enables the actions that fit it. X and Y come from the
 * intent, or -1 if absent. onCreate reads the tile's sprite from the main map layer, fills the
 * views from its attributes through updateInfo(true), which also sends server queries, and sets
 * the buttons through updateButtons. City details come back through the shared
 * gameData.queriedCity. Each focus gain copies them into cityInfo and redraws with
 * updateInfo(false), so no query is sent twice. The scout, rob, siege and reinforce buttons start
 * FightActivity with the tile coordinates and an ACT code, then close the panel. onDestroy clears
 * queriedCity so the next panel starts without the previous city.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.Hero;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.MapSprite;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

public class MapInfoActivity extends MyActivity{
	private final PlayerState gameData=PlayerState.getInstance();
	private ServerConnection connector;
	int tileX=0;	//游戏地图中瓦片位置
	int tileY=0;
	/**
	 * Looked up once in onCreate and null when the layer has no sprite here. In that case the
	 * panel is drawn as empty ground and tileInfo stays null.
	 */
	MapSprite tile=null;	//当前坐标对应的地图精灵
	private MapLayer mapLayer;
	
	private TableLayout userTable;
	private TableLayout npcTable;
	private TextView nameView;
	private TextView rankView;
	TextView numberView;
	TextView lordView;
	private TextView reputationView;
	private TextView factionView;
	private TextView allyView;
	private TextView levelView;
	private Button scoutButton;
	private Button robButton;
	private Button siegeButton;
	private Button enterButton;
	private Button reinforceButton;
	private Button searchButton;
	private Button mailButton;
	private Button markButton;
	private Button buildCityButton;
	
	private Map cityInfo=null;	//保存城市信息,一旦有新的信息覆盖时更新自身
	/**
	 * Sprite attributes set by updateInfo. updateButtons and the action listeners treat null as
	 * "nothing to act on".
	 */
	Map tileInfo=null;
	private ImageView photoView=null;
	private ImageView iconView=null;
	/**
	 * Read from cityInfo's ID, so it stays null until a focus gain finds a city reply. Until then
	 * updateButtons takes the no-owner branch.
	 */
	private Number ownerId=null;	//城市拥有者ID
	private AnimationDrawable animation=null;
	private void bindViews(){
		userTable=(TableLayout)findViewById(R.id.map_user_table);
		npcTable=(TableLayout)findViewById(R.id.map_npc_table);
		nameView=(TextView)findViewById(R.id.map_name);
		rankView=(TextView)findViewById(R.id.map_rank);
		lordView=(TextView)findViewById(R.id.map_lord);
		reputationView=(TextView)findViewById(R.id.map_reputation);
		factionView=(TextView)findViewById(R.id.map_faction);
		allyView=(TextView)findViewById(R.id.map_ally);
		levelView=(TextView)findViewById(R.id.map_level);
		numberView=(TextView)findViewById(R.id.map_number);
		//更新按钮
		Button btn=(Button)findViewById(R.id.btn_close);
		btn.setOnClickListener(closeListener);
		scoutButton=(Button)findViewById(R.id.btn_scout);
		scoutButton.setOnClickListener(scoutListener);
		robButton=(Button)findViewById(R.id.btn_rob);
		robButton.setOnClickListener(robListener);
		siegeButton=(Button)findViewById(R.id.btn_siege);
		siegeButton.setOnClickListener(siegeListener);
		enterButton=(Button)findViewById(R.id.btn_enter);
		enterButton.setOnClickListener(enterListener);
		reinforceButton=(Button)findViewById(R.id.btn_reinforce);
		reinforceButton.setOnClickListener(reinforceListener);
		markButton=(Button)findViewById(R.id.btn_mark);
		markButton.setOnClickListener(markListener);
		searchButton=(Button)findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new SearchClickListener(this));
		mailButton=(Button)findViewById(R.id.btn_mail);
		mailButton.setOnClickListener(new MailClickListener(this));
		buildCityButton=(Button)findViewById(R.id.btn_build_city);
		buildCityButton.setOnClickListener(new BuildCityClickListener(this));
		//头像显示
		photoView=(ImageView)findViewById(R.id.photo);
		iconView=(ImageView)findViewById(R.id.icon);
	}
	View.OnClickListener closeListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Draws from two sources: the sprite attributes (NA name, L level, T type, CID and UID ids)
	 * and, once present, cityInfo. With foregroundLoading true it also sends up to two queries:
	 * queryCity for tiles of level 30 and above, and queryFromMap for any tile whose type does not
	 * contain "mon".
	 */
	private void updateInfo(boolean foregroundLoading){
		//城市信息
		String name="";
		String coordText=" ("+tileX+","+tileY+")";
		String tileType="";
		if (tile!=null){
			tileInfo=tile.attributes;
			if (tileInfo!=null){
				name=(String) tileInfo.get("NA");
				Integer level=(Integer) tileInfo.get("L");
				levelView.setText(String.valueOf(level));
				if(foregroundLoading){
					// Only tiles of level 30 or more are queried as cities. A level 29 tile sends
					// nothing here, while a level 30 tile sends its CID.
					if ((level>=30)){
						queryCity(((Number) tileInfo.get("CID")).longValue());
					}
				}
				tileType=(String) tileInfo.get("T");	//城市 或　类型
				// The hero is found by tile type and level, and supplies the name colour and the
				// small icon.
				Hero hero=gameData.findHero(tileType,((Integer)tileInfo.get("L")).intValue());
				if(hero!=null){
					nameView.setTextColor(hero.color);	//名字颜色
					iconView.setImageBitmap(hero.thumbnail);//像素图
					if (hero.type.length()>0){
						// A hero type starting with '@' shows the user table. Any other non-empty
						// type shows the NPC table with a count line, and an empty type falls back
						// to the user table.
						if(hero.type.charAt(0)=='@'){
							npcTable.setVisibility(View.GONE);
							userTable.setVisibility(View.VISIBLE);
						}else{
							npcTable.setVisibility(View.VISIBLE);	//数量
							userTable.setVisibility(View.GONE);
							String[] numbers=getResources().getStringArray(R.array.number);
							// The level indexes the number array, capped at its last entry. With
							// 10 entries, level 3 shows entry 3 and level 40 shows entry 9.
							Integer levelIndex=Math.min(level,numbers.length-1);
							numberView.setText(numbers[levelIndex]);
						}
					}
					else{	//查无此人
						npcTable.setVisibility(View.GONE);
						userTable.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// The coordinates are always appended, so a tile with no attributes shows only " (12,5)",
		// with its leading space.
		nameView.setText(name+coordText);
		if(cityInfo!=null){
			ownerId=(Number) cityInfo.get("ID");
			rankView.setText((String) cityInfo.get("RA"));
			lordView.setText((String) cityInfo.get("NA"));
			reputationView.setText(String.valueOf(cityInfo.get("RE")));
			factionView.setText((String) cityInfo.get("GN"));
			allyView.setText((String) cityInfo.get("GN"));
			// When WN is present it replaces the GN text just written to the faction view.
			if (cityInfo.containsKey("WN")){
				//势力 与 势力颜色
				factionView.setText((String)cityInfo.get("WN"));
			}
			// Faction text turns green when W equals the player's own world and red otherwise.
			// Without W the colour is left as it was.
			if (cityInfo.containsKey("W")){
				if (((Integer)cityInfo.get("W")).intValue()==gameData.ownWorld){
					factionView.setTextColor(getResources().getColor(R.color.green));
				}
				else
					factionView.setTextColor(getResources().getColor(R.color.red));
			}
			
		}
		//头像
		if (tile!=null){
			// A city reply decides the face: GE equal to 1 gives face1, any other value face0.
			// Without a reply the sprite's own image is used.
			if (cityInfo!=null){	//这可能是一座城市
				if(((Integer)cityInfo.get("GE")).intValue()==1){
					photoView.setImageResource(R.drawable.face1);
				}
				else{
					photoView.setImageResource(R.drawable.face0);
				}
			}
			else{	//最有可能是一个动物NPC
				// The first animation frame is preferred over the single bitmap. If neither exists
				// the photo is left unchanged.
				if (tile.frames!=null && tile.frames.size()>0){
					photoView.setImageBitmap(tile.frames.get(0).bitmap);
				}
				else if (tile.bitmap!=null){
					photoView.setImageBitmap(tile.bitmap);
				}
			}
		}
		else{	//很可能是荒地
			photoView.setImageResource(R.drawable.bg_tile);	
		}
		//铁矿等的查询
		if(foregroundLoading){
			// With no tile, tileType is still empty and reaches queryFromMap, which returns at
			// once because tileInfo is null.
			if(!tileType.contains("mon"))	//除了怪物
				queryFromMap(tileInfo);
		}
	}
	/**
	 * Must run after updateInfo, since it reads the tileInfo, ownerId and cityInfo that updateInfo
	 * sets.
	 */
	private void updateButtons(){
		if (tileInfo!=null){
			String tag=(String)tileInfo.get("T");//tile type
			// enabled becomes 1 for a non-empty type or another world's owner. It is reset to 0
			// only for a "@ch" tile owned by the player's own world, which also sets isChannel.
			// For example, T "@ch" with F equal to ownWorld gives enabled 0 and isChannel 1.
			int enabled=0;
			int isChannel=0;
			Integer ownerCountry=(Integer) tileInfo.get("F");
			if (tag!=null && tag.length()>0){	//有效地形
				enabled=1;
			}
			if (ownerCountry!=null){	//象征所有者
				if(gameData.ownWorld!=ownerCountry.intValue()){
					enabled=1;
				}
				else{
					if (tag!=null && tag.equals("@ch")){	//频道
						enabled=0;
						isChannel=1;
					}
				}
			}
			//功能
			mailButton.setVisibility(View.VISIBLE);	//show mail button
			searchButton.setVisibility(View.GONE);	//not show search button
			buildCityButton.setVisibility(View.GONE);	//not show button
			// Scout, rob and siege are only ever disabled in this method, never re-enabled, so a
			// disabled state carries over to later focus gains.
			if (enabled==0){
				scoutButton.setEnabled(false);
				robButton.setEnabled(false);
				siegeButton.setEnabled(false);
			}
			if (ownerId!=null){	//有所有者
				mailButton.setEnabled(true);
				enterButton.setVisibility(View.VISIBLE);
				reinforceButton.setVisibility(View.VISIBLE);
				enterButton.setEnabled(false);	//除非是自己的城市
				reinforceButton.setEnabled(true);	
				// The player's own city: only enter stays on, plus reinforce unless the player is
				// already in this city (tile.id equals currentCityId).
				if (gameData.getId()==ownerId.longValue()){
					scoutButton.setEnabled(false);
					robButton.setEnabled(false);
					siegeButton.setEnabled(false);
					enterButton.setEnabled(true);
					mailButton.setEnabled(false);
					
					if (tile.id==gameData.currentCityId){	//已经在这座城中
						reinforceButton.setEnabled(false);
					}
				}else{
					// For another owner's city, reinforce stays on only if relations maps the city
					// name NA to exactly 0, and if F is the player's world, which mail also needs.
					// A null or positive count disables it.
					if (cityInfo!=null && isChannel==0){
						//可能是个npc城市, 查看是否出征
						Integer armsCount=null;
						if (gameData.relations!=null)
							armsCount=(Integer)gameData.relations.get(cityInfo.get("NA"));
						if(armsCount==null || armsCount.intValue()>0)
							reinforceButton.setEnabled(false);
						if(ownerCountry==null || gameData.ownWorld!=ownerCountry.intValue()){
							reinforceButton.setEnabled(false);
							mailButton.setEnabled(false);
						}
						
						// The server flags NORAID and NOREINFORCE, when equal to 1.0, switch off
						// rob and reinforce whatever was decided above.
						if (gameData.getDouble("NORAID",0)==1.0)	//不允许发起攻击
							robButton.setEnabled(false);
						if (gameData.getDouble("NOREINFORCE",0)==1.0)
							reinforceButton.setEnabled(false);
					}
				}
			}
			else{	//无所有者
				enterButton.setVisibility(View.GONE);
				reinforceButton.setVisibility(View.GONE);
				mailButton.setEnabled(false);	//不允许发邮件
			}
		}else{	//没有地形
			mailButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.VISIBLE);
			buildCityButton.setVisibility(View.VISIBLE);
			
			//斥候,抢劫,攻占,报名,转运
			scoutButton.setVisibility(View.GONE);
			robButton.setVisibility(View.GONE);
			siegeButton.setVisibility(View.GONE);
			enterButton.setVisibility(View.GONE);
			reinforceButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Sends a UMU request with the coordinates, a name and an action. Both callers in this class
	 * pass action 0.
	 */
	public void updateMark(int x,int y,String name,Integer action){
		Map msg=new HashMap();
		msg.put("OP","UMU");
		msg.put("X",x);
		msg.put("Y",y);
		msg.put("NA",name);
		msg.put("ACT",action);
		connector.send(msg);
	}
	public void queryCity(long city){
		Map msg=new HashMap();
		msg.put("OP","QT");
		msg.put("CID",city);
		connector.send(msg);
	}
	public void queryUserCity(long user,long city){
		Map msg=new HashMap();
		msg.put("OP","QU");
		msg.put("UID",user);
		msg.put("CID",city);
		connector.send(msg);
	}
	/**
	 * A missing UID or CID is sent as 0. For example, attributes with only CID 7 send UID 0 and
	 * CID 7.
	 */
	public void queryFromMap(Map map){
		if (map!=null){
			long uid=0;
			long cid=0;
			if (map.get("UID")!=null){
				uid=((Number)map.get("UID")).longValue();
			}
			if (map.get("CID")!=null){
				cid=((Number)map.get("CID")).longValue();
			}
			queryUserCity(uid,cid);
		}
	}
	//查询
	View.OnClickListener scoutListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (tileInfo!=null)	{
				Intent intent=new Intent(MapInfoActivity.this,FightActivity.class);
				intent.putExtra("X",tileX);
				intent.putExtra("Y",tileY);
				// ACT tells FightActivity which move to make. Scout sends 3; rob, siege and
				// reinforce send 4, 5 and 2.
				intent.putExtra("ACT",3);
				startActivity(intent);		
				finish();
	       }
		}
	};
	//抢劫
	View.OnClickListener robListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (tileInfo!=null)	{
				 Intent intent=new Intent(MapInfoActivity.this,FightActivity.class);
					intent.putExtra("X",tileX);
					intent.putExtra("Y",tileY);
					intent.putExtra("ACT",4);
					startActivity(intent);
					finish();
	       }
		}
	};
	//攻占
	View.OnClickListener siegeListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (tileInfo!=null)	{
				 Intent intent=new Intent(MapInfoActivity.this,FightActivity.class);
					intent.putExtra("X",tileX);
					intent.putExtra("Y",tileY);
					intent.putExtra("ACT",5);
					startActivity(intent);
					finish();
	       }
		}
	};
	//进入
	View.OnClickListener enterListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (cityInfo!=null){
				 Intent intent=null;
				 String type=(String)cityInfo.get("T");
				 // "@ch" cities open a talk channel titled with the city name plus a suffix. For
				 // other (own) cities the map selects that city and opens the city view.
				 if (type.equals("@ch")){	//玩家的工会领地
					 intent=new Intent(MapInfoActivity.this,MailActivity.class);
					 intent.putExtra("CHANNEL",1);	// the alliance channel
					 intent.putExtra("CID",((Number)cityInfo.get("ID")).longValue());
					 intent.putExtra("TITLE",(String)cityInfo.get("NA")+MapInfoActivity.this.getString(R.string.talk_channel_ext));	
					 startActivity(intent);
				 }else{
					 // A city that is not "@ch" is handed to ReturnLocationClickListener with the
					 // same view. The panel finishes in both branches.
					 new ReturnLocationClickListener(MapInfoActivity.this).onClick(v);
				 }
				 finish();
	       }
		}
	};
	//援军
	View.OnClickListener reinforceListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (tileInfo!=null){
				Intent intent=new Intent(MapInfoActivity.this,FightActivity.class);
				intent.putExtra("X",tileX);
				intent.putExtra("Y",tileY);
				intent.putExtra("ACT",2);
				startActivity(intent);
				finish();
	       }
		}
	};	
	
	//open the city view to search at this tile
	View.OnClickListener searchListener=new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(MapInfoActivity.this,CityActivity.class);
			intent.putExtra("CID", gameData.getId());
			intent.putExtra("SEARCH_X", tileX);
			intent.putExtra("SEARCH_Y", tileY);
			startActivity(intent);
			finish();
			
		}
	};
	
	//mark this tile as a city site
	View.OnClickListener buildCityListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
			updateMark(tileX,tileY,getString(R.string.mark_city),Integer.valueOf(0));
			finish();
		}

	};
	
	//添加通讯
	View.OnClickListener mailListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (ownerId!=null){	//有所有者
				 Intent intent=new Intent(MapInfoActivity.this,MailActivity.class);
				 intent.putExtra("USERID",ownerId.intValue());
				 startActivity(intent);
				 finish();
       		}
		}
	};
	
	View.OnClickListener markListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Sends the fixed name "--" for this tile with action 0, then closes the panel.
			updateMark(tileX,tileY,"--",Integer.valueOf(0));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapinfo);
		//获取传递数据
		Intent intent=getIntent();
		connector=new ServerConnection(this);
		tileX=intent.getIntExtra("X",-1);
		tileY=intent.getIntExtra("Y",-1);
		mapLayer=MapLoader.getInstance(null).mainLayer;
		// The sprite is read once here, so later map changes reach the panel only when it is
		// reopened.
		tile=mapLayer.getSprite(tileX,tileY);
		//初始化
		bindViews();
		updateInfo(true);	//填充页面空间,需要显示各种Loading
		updateButtons();
	}
	@Override
	public void onDestroy(){
		gameData.queriedCity=null;
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		connector.unbind();
	}
	@Override
	protected void onResume() {
		super.onResume();
		connector.bind();
		connector.attach();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if (hasFocus){
			// Replies to queryCity reach this activity through gameData.queriedCity. The screen is
			// redrawn without sending new queries.
			cityInfo=gameData.queriedCity;
			//用户信息
			updateInfo(false);
			updateButtons();
			if (animation!=null) animation.start();
		}
	}
}
