// Stand-in for the app's backend database: the in-memory data of StubServer, with its seed.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Everything the server holds. Public so that tests can read what the app changed
 * (StubServer.shared().store). Access it under synchronized (store) while the app may be
 * calling; the server handles each request under that lock.
 */
public class Store {

	public static class User {
		public int id;
		public String mobile = "";
		public String username = "";
		public String password = "";
		public String token = "";
		public String nickname = "";
		public String name = "";
		public String avatar = "";
		public String email = "";
		public String city = "";
		public String introduce = "";
		public String company = "";
		public String companyTitle = "";
		public String authTitle = "";
		public int role;
		public int isAuth;
		public int age = 1;
		public int title = 1;
		public int requirement;
		/** bgMotive, bgSpend, bgSupport, bgExp, bgInvestWish, bgInvest as sent; unset keys absent. */
		public Map<String, Integer> background = new LinkedHashMap<String, Integer>();
		public String pjName = "", pjIntro = "", pjMarketing = "", pjTeam = "", pjFinance = "", pjStructure = "";
		public String ibgField = "", ibgCase = "";
		public List<Integer> tags = new ArrayList<Integer>();
		/** Event ids of the user's schedule (enrolled, checked in, booked). */
		public Set<Integer> schedule = new LinkedHashSet<Integer>();
	}

	public static class Event {
		public int id;
		public String name = "";
		public LocalDateTime begin;
		public LocalDateTime end;
		public String address = "";
		/** Image name of the venue map under /image/, "" for none. */
		public String map = "";
		/** Paths such as "/image/event1.png". */
		public String image = "";
		public String bigimage = "";
		/** 1: a hot event (热门), 0: not. */
		public int hot;
		public int chatroom;
		public int dinner;
		public int dating;
		public int raffle;
		public int top;
		public int status = 1;
		public int reviewStatus = 1;
		public int organizerId;
		public String organizer = "";
		public String content = "";
		public String hxGroupId = "";
		public int cityId;
		public List<Enrollment> enrollments = new ArrayList<Enrollment>();
		/** User ids that checked in, in order. */
		public Set<Integer> checkins = new LinkedHashSet<Integer>();
	}

	public static class Enrollment {
		public String name = "", mobile = "", company = "", companyTitle = "";
	}

	/** An angel's slot: user × event × type (1 lunch, 2 dating). */
	public static class Slot {
		public int userId, eventId, type;
	}

	public static class Booking {
		public int userId, angelId, eventId, type;
	}

	public static class Circle {
		public int id;
		public String name = "";
		public String brief = "";
		/** Image name under /image/, "" for none. */
		public String logo = "";
		public int ownerId;
		public int groupTypeId = 1;
		public Set<Integer> members = new LinkedHashSet<Integer>();
	}

	public static class Topic {
		public int id;
		public int circleId;
		public int userId;
		public int type;
		public String content = "";
		/** Image names under /image/. */
		public List<String> images = new ArrayList<String>();
		public LocalDateTime created;
		public int shareNumber;
		public Set<Integer> savers = new LinkedHashSet<Integer>();
		public Set<Integer> reporters = new LinkedHashSet<Integer>();
	}

	public static class Comment {
		public int id;
		public int topicId;
		public int userId;
		public int toUserId;
		public String content = "";
		public LocalDateTime created;
	}

	/** A named thing with an id: tags, cities, topic types. */
	public static class Named {
		public int id;
		public String name;

		Named(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** A banner: type (home: 1 event, else url; circles: 1 circle, 2 topic, 3 url). */
	public static class Ad {
		public int type, targetId;
		public String url = "", image = "";
	}

	public static class Notice {
		public LocalDateTime created;
		public String message;
	}

	/** A code sent by SMS for register or forgetPassword. */
	public static class Code {
		public String code;
		public LocalDateTime expires;
	}

	public final List<User> users = new ArrayList<User>();
	public final List<Event> events = new ArrayList<Event>();
	public final List<Slot> slots = new ArrayList<Slot>();
	public final List<Booking> bookings = new ArrayList<Booking>();
	public final List<Circle> circles = new ArrayList<Circle>();
	public final List<Topic> topics = new ArrayList<Topic>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final List<Named> tags = new ArrayList<Named>();
	public final List<Named> cities = new ArrayList<Named>();
	public final List<Named> topicTypes = new ArrayList<Named>();
	public final List<Ad> homeAds = new ArrayList<Ad>();
	public final List<Ad> circleAds = new ArrayList<Ad>();
	public final List<Notice> notices = new ArrayList<Notice>();
	/** Codes by mobile. */
	public final Map<String, Code> registerCodes = new HashMap<String, Code>();
	public final Map<String, Code> passwordCodes = new HashMap<String, Code>();
	/** Stored images by name, served at /image/<name>. */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** What /system/sendLoginMessage and /system/sendRegisterMessage logged. */
	public final List<String> messages = new ArrayList<String>();
	/** The request targets (path and query) the server got, as an access log keeps them. */
	public final List<String> requests = new ArrayList<String>();
	public String appVersion = "2.0";
	public byte[] apk;

	private int userSeq, eventSeq, circleSeq, topicSeq, commentSeq, imageSeq;

	public int nextUserId() {
		return ++userSeq;
	}

	public int nextEventId() {
		return ++eventSeq;
	}

	public int nextCircleId() {
		return ++circleSeq;
	}

	public int nextTopicId() {
		return ++topicSeq;
	}

	public int nextCommentId() {
		return ++commentSeq;
	}

	/** Stores image bytes under a new name each time and returns the name. */
	public String putImage(String filename, byte[] bytes) {
		String ext = "";
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		if (dot >= 0 && filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
			ext = filename.substring(dot).toLowerCase();
		String name = "up" + (++imageSeq) + ext;
		images.put(name, bytes);
		return name;
	}

	public User user(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	public User userByToken(String token) {
		if (token == null || token.isEmpty())
			return null;
		for (User u : users)
			if (u.token.equals(token))
				return u;
		return null;
	}

	public User userByMobile(String mobile) {
		for (User u : users)
			if (u.mobile.equals(mobile))
				return u;
		return null;
	}

	public Event event(int id) {
		for (Event e : events)
			if (e.id == id)
				return e;
		return null;
	}

	public Circle circle(int id) {
		for (Circle c : circles)
			if (c.id == id)
				return c;
		return null;
	}

	public Topic topic(int id) {
		for (Topic t : topics)
			if (t.id == id)
				return t;
		return null;
	}

	public Named tag(int id) {
		for (Named t : tags)
			if (t.id == id)
				return t;
		return null;
	}

	public Named city(int id) {
		for (Named c : cities)
			if (c.id == id)
				return c;
		return null;
	}

	// ---- seed (described at the top of StubServer.java) ----

	Store() {
		LocalDate today = LocalDate.now();
		LocalDateTime now = LocalDateTime.now().withNano(0);

		String[] tagNames = { "移动互联网", "电子商务", "教育", "医疗健康", "金融", "O2O", "社交", "游戏", "智能硬件",
				"企业服务" };
		for (int i = 0; i < tagNames.length; i++)
			tags.add(new Named(i + 1, tagNames[i]));
		String[] typeNames = { "讨论", "求助", "分享", "招聘" };
		for (int i = 0; i < typeNames.length; i++)
			topicTypes.add(new Named(i + 1, typeNames[i]));
		String[] cityNames = { "北京", "上海", "深圳", "杭州", "广州" };
		for (int i = 0; i < cityNames.length; i++)
			cities.add(new Named(i + 1, cityNames[i]));

		// images
		int[] colors = { 0x3b7dd8, 0xd8553b, 0x3bd87a, 0xd8b23b, 0x8a3bd8 };
		for (int i = 1; i <= 5; i++)
			images.put("avatar" + i + ".png", png(96, 96, colors[i - 1]));
		for (int i = 1; i <= 6; i++)
			images.put("event" + i + ".png", png(160, 90, colors[(i + 1) % 5]));
		images.put("event_big1.png", png(320, 180, colors[2]));
		images.put("map1.png", png(200, 150, 0x888888));
		for (int i = 1; i <= 4; i++)
			images.put("ad" + i + ".png", png(320, 120, colors[(i + 2) % 5]));
		for (int i = 1; i <= 3; i++)
			images.put("logo" + i + ".png", png(96, 96, colors[(i + 3) % 5]));
		for (int i = 1; i <= 3; i++)
			images.put("topic" + i + ".png", png(120, 120, colors[i % 5]));
		apk = new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		// users
		User u1 = addUser("13800000001", "123456", "token-1", "张创业", 0, "/image/avatar1.png");
		u1.name = "张三";
		u1.city = "北京";
		u1.introduce = "连续创业者，专注移动互联网。";
		u1.company = "星火科技";
		u1.companyTitle = "CEO";
		u1.requirement = 0;
		u1.title = 3;
		u1.age = 2;
		u1.tags.addAll(Arrays.asList(1, 7));
		u1.background.put("bgMotive", 1);
		u1.background.put("bgSpend", 3);
		u1.pjName = "星火社交";
		u1.pjIntro = "面向创业者的社交应用";
		u1.pjMarketing = "高校与园区推广";
		u1.pjTeam = "5人团队";
		u1.pjFinance = "天使轮";
		u1.pjStructure = "创始人控股";
		User u2 = addUser("13800000002", "123456", "token-2", "李投资", 1, "/image/avatar2.png");
		u2.isAuth = 1;
		u2.name = "李四";
		u2.city = "上海";
		u2.introduce = "专注早期项目的天使投资人。";
		u2.company = "晨星资本";
		u2.companyTitle = "合伙人";
		u2.authTitle = "晨星资本合伙人";
		u2.tags.addAll(Arrays.asList(1, 5));
		u2.ibgField = "移动互联网";
		u2.ibgCase = "星火社交";
		User u3 = addUser("13800000003", "123456", "token-3", "王天使", 1, "/image/avatar3.png");
		u3.isAuth = 1;
		u3.name = "王五";
		u3.city = "深圳";
		u3.introduce = "前连续创业者，现为天使投资人。";
		u3.company = "远航创投";
		u3.companyTitle = "创始合伙人";
		u3.authTitle = "远航创投创始合伙人";
		u3.tags.addAll(Arrays.asList(3, 4));
		User u4 = addUser("13800000004", "123456", "token-4", "赵主办", 3, "/image/avatar4.png");
		u4.name = "赵六";
		u4.city = "北京";
		u4.introduce = "创业周活动组织者。";
		u4.company = "创业周组委会";
		u4.companyTitle = "活动经理";
		u4.tags.add(10);
		User u5 = addUser("13800000005", "123456", "token-5", "陈媒体", 2, "/image/avatar5.png");
		u5.name = "陈七";
		u5.city = "杭州";
		u5.introduce = "科技媒体记者。";
		u5.company = "创投日报";
		u5.companyTitle = "记者";
		u5.tags.addAll(Arrays.asList(1, 2));

		// events
		Event e1 = addEvent("创业周开幕式", today.atTime(14, 0), 1, 1);
		e1.chatroom = 1;
		e1.hxGroupId = "1430000000001";
		e1.map = "map1.png";
		e1.bigimage = "/image/event_big1.png";
		e1.dinner = 1;
		e1.dating = 1;
		e1.raffle = 1;
		e1.hot = 1;
		e1.address = "北京市海淀区中关村创业大街1号";
		e1.content = "创业周开幕，投资人与创业者面对面交流，现场抽奖。";
		Event e2 = addEvent("天使投资午餐会", today.plusDays(1).atTime(12, 0), 2, 1);
		e2.dinner = 1;
		e2.dating = 1;
		e2.address = "上海市浦东新区世纪大道100号";
		e2.content = "与天使投资人共进午餐。";
		Event e3 = addEvent("移动互联网沙龙", today.plusDays(3).atTime(19, 0), 3, 0);
		e3.address = "深圳市南山区科技园";
		e3.content = "移动互联网创业经验分享。";
		Event e4 = addEvent("创业路演之夜", today.plusDays(20).atTime(19, 30), 1, 1);
		e4.hot = 1;
		e4.address = "北京市朝阳区望京SOHO";
		e4.content = "十个项目现场路演。";
		e4.reviewStatus = 0;
		Event e5 = addEvent("年度投资峰会", today.plusDays(60).atTime(9, 0), 4, 0);
		e5.address = "杭州市西湖区文三路";
		e5.content = "年度投资趋势发布。";
		e5.reviewStatus = 2;
		Event e6 = addEvent("创业训练营（往期）", today.minusDays(10).atTime(9, 30), 1, 0);
		e6.address = "北京市海淀区中关村";
		e6.content = "往期活动回顾。";
		enroll(e1, "张三", u1.mobile, u1.company, u1.companyTitle);
		enroll(e1, "刘访客", "13900000009", "访客公司", "产品经理");
		e1.checkins.add(u1.id);
		u1.schedule.add(e1.id);
		addSlot(u2, e1, 1);
		addSlot(u2, e2, 1);
		addSlot(u2, e2, 2);
		addSlot(u3, e1, 2);
		addSlot(u3, e2, 1);

		// circles
		String[][] circleSeed = { { "创业者联盟", "创业者交流经验的地方", "logo1.png" },
				{ "天使投资圈", "天使投资人与项目对接", "logo2.png" }, { "产品经理之家", "聊产品、聊设计", "logo3.png" },
				{ "智能硬件圈", "硬件创业交流", "" }, { "教育创新", "教育行业创业者", "" }, { "医疗健康", "医疗健康领域创业", "" },
				{ "互联网金融", "金融科技讨论", "" }, { "O2O实战", "线上线下结合", "" }, { "游戏开发者", "独立游戏与手游", "" },
				{ "社交产品", "社交产品的玩法", "" }, { "企业服务", "To B 创业交流", "" }, { "创业读书会", "每周共读一本书", "" } };
		int[] owners = { 1, 2, 5, 4, 4, 5, 4, 5, 4, 5, 4, 5 };
		for (int i = 0; i < circleSeed.length; i++) {
			Circle c = new Circle();
			c.id = nextCircleId();
			c.name = circleSeed[i][0];
			c.brief = circleSeed[i][1];
			c.logo = circleSeed[i][2];
			c.ownerId = owners[i];
			c.groupTypeId = i % 3 + 1;
			c.members.add(c.ownerId);
			circles.add(c);
		}
		circles.get(0).members.addAll(Arrays.asList(2, 5));
		circles.get(1).members.addAll(Arrays.asList(1, 3));

		// topics and replies
		Topic t1 = addTopic(1, u1, 1, "大家好，欢迎加入创业者联盟！", now.minusHours(1), "topic1.png");
		Topic t2 = addTopic(1, u5, 2, "求推荐靠谱的技术合伙人", now.minusHours(5));
		addTopic(1, u2, 3, "分享两张路演现场照片", now.minusDays(1), "topic2.png", "topic3.png");
		addTopic(2, u2, 1, "本周看了三个教育项目，欢迎交流", now.minusDays(2));
		addComment(t1, u2, 0, "欢迎欢迎！", now.minusMinutes(50));
		addComment(t1, u5, u2.id, "同感，期待交流", now.minusMinutes(30));
		addComment(t2, u1, 0, "可以私聊我", now.minusHours(4));
		t1.savers.add(u2.id);
		t1.shareNumber = 2;

		// banners and notices
		homeAds.add(ad(1, e1.id, "", "/image/ad1.png"));
		homeAds.add(ad(2, 0, "http://www.example.com/", "/image/ad2.png"));
		circleAds.add(ad(1, 1, "", "/image/ad3.png"));
		circleAds.add(ad(2, t1.id, "", "/image/ad4.png"));
		circleAds.add(ad(3, 0, "http://www.example.com/", "/image/ad2.png"));
		addNotice(now.minusDays(2), "创业周报名通道已开启");
		addNotice(now.minusDays(1), "天使投资午餐会名额有限，欢迎预约");
		addNotice(now.minusHours(2), "创业周开幕式今天下午两点开始");
	}

	private User addUser(String mobile, String password, String token, String nickname, int role, String avatar) {
		User u = new User();
		u.id = nextUserId();
		u.mobile = mobile;
		u.username = mobile;
		u.password = password;
		u.token = token;
		u.nickname = nickname;
		u.role = role;
		u.avatar = avatar;
		users.add(u);
		return u;
	}

	private Event addEvent(String name, LocalDateTime begin, int cityId, int top) {
		Event e = new Event();
		e.id = nextEventId();
		e.name = name;
		e.begin = begin;
		e.end = begin.plusHours(3);
		e.cityId = cityId;
		e.top = top;
		e.image = "/image/event" + e.id + ".png";
		e.bigimage = e.image;
		e.organizerId = 4;
		e.organizer = "创业周组委会";
		events.add(e);
		return e;
	}

	private void enroll(Event e, String name, String mobile, String company, String companyTitle) {
		Enrollment en = new Enrollment();
		en.name = name;
		en.mobile = mobile;
		en.company = company;
		en.companyTitle = companyTitle;
		e.enrollments.add(en);
	}

	private void addSlot(User u, Event e, int type) {
		Slot s = new Slot();
		s.userId = u.id;
		s.eventId = e.id;
		s.type = type;
		slots.add(s);
	}

	private Topic addTopic(int circleId, User u, int type, String content, LocalDateTime created, String... images) {
		Topic t = new Topic();
		t.id = nextTopicId();
		t.circleId = circleId;
		t.userId = u.id;
		t.type = type;
		t.content = content;
		t.created = created;
		t.images.addAll(Arrays.asList(images));
		topics.add(t);
		return t;
	}

	private void addComment(Topic t, User u, int toUserId, String content, LocalDateTime created) {
		Comment c = new Comment();
		c.id = nextCommentId();
		c.topicId = t.id;
		c.userId = u.id;
		c.toUserId = toUserId;
		c.content = content;
		c.created = created;
		comments.add(c);
	}

	private static Ad ad(int type, int targetId, String url, String image) {
		Ad a = new Ad();
		a.type = type;
		a.targetId = targetId;
		a.url = url;
		a.image = image;
		return a;
	}

	private void addNotice(LocalDateTime created, String message) {
		Notice n = new Notice();
		n.created = created;
		n.message = message;
		notices.add(n);
	}

	/** A one-colour PNG of w×h, for the seeded pictures. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(rgb >> 16 & 0xff);
					z.write(rgb >> 8 & 0xff);
					z.write(rgb & 0xff);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream hd = new DataOutputStream(ihdr);
			hd.writeInt(w);
			hd.writeInt(h);
			hd.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(d, "IHDR", ihdr.toByteArray());
			chunk(d, "IDAT", raw.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
