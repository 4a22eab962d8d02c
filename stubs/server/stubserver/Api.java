// Stand-in for the app's backend: the endpoints the app calls, working on the Store.
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import stubserver.Store.Ad;
import stubserver.Store.Booking;
import stubserver.Store.Circle;
import stubserver.Store.Code;
import stubserver.Store.Comment;
import stubserver.Store.Enrollment;
import stubserver.Store.Event;
import stubserver.Store.Named;
import stubserver.Store.Notice;
import stubserver.Store.Slot;
import stubserver.Store.Topic;
import stubserver.Store.User;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Part;
import stubserver.StubServer.Reply;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.sr;

class Api {
	static final int NOT_LOGGED_IN = 1001, MOBILE_REGISTERED = 1002, UNKNOWN_USER = 1003, BAD_CODE = 1004,
			WRONG_PASSWORD = 1005, NOT_FOUND = 1006, NOT_ALLOWED = 1007, BAD_PARAM = 1008;
	static final int PAGE = 10;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** Endpoints whose readers check status/errorcode: their failures are HTTP 200 + SR. */
	static final Set<String> SR_PATHS = new HashSet<String>(Arrays.asList("/user/register",
			"/user/forgetPasswordCode", "/user/forgetPassword", "/user/registerRole", "/user/modifyInvestmentBg",
			"/user/modifyEmail", "/user/modifyTags", "/user/deleteSchadule", "/user/uploadAvatar",
			"/user/modifyPassword", "/event/checkin", "/event/eventEnrollApp", "/main/angelOrder",
			"/group/joinGroup", "/group/quitGroup", "/group/createGroup", "/group/modifyGroup", "/topic/createTopic",
			"/topic/replyTopic", "/topic/saveTopic", "/topic/shareTopic", "/topic/reportTopic", "/topic/deleteTopic",
			"/system/androidUpdate", "/system/sendLoginMessage", "/system/sendRegisterMessage"));

	private final Store store;
	private final Random random = new Random();
	private Map<String, String> p;
	private List<Part> files;
	private String base;

	Api(Store store) {
		this.store = store;
	}

	Reply handle(String path, Map<String, String> params, List<Part> files, String base) {
		this.p = params;
		this.files = files;
		this.base = base;
		try {
			if (path.startsWith("/image/")) {
				byte[] img = store.images.get(path.substring(7));
				if (img == null)
					throw new Fail(404, NOT_FOUND, "图片不存在");
				return new Reply(200, imageType(img), img);
			}
			if (path.equals("/android/app.apk")) {
				if (store.apk == null)
					throw new Fail(404, NOT_FOUND, "没有安装包");
				return new Reply(200, "application/vnd.android.package-archive", store.apk);
			}
			return Reply.json(200, route(path));
		} catch (Fail f) {
			if (SR_PATHS.contains(path) && f.http != 200)
				throw new Fail(200, f.code, f.getMessage());
			throw f;
		}
	}

	private Object route(String path) {
		switch (path) {
		// ---- user and account ----
		case "/user/register":
			return register();
		case "/user/mobilecode":
			return mobilecode();
		case "/user/login":
			return login();
		case "/user/forgetPasswordCode":
			return forgetPasswordCode();
		case "/user/forgetPassword":
			return forgetPassword();
		case "/user/user":
			return fullUser(userById(i("id")), false);
		case "/user/registerRole": {
			User u = me();
			int role = i("role");
			if (role < 1 || role > 4)
				throw bad();
			u.role = role - 1;
			return ok();
		}
		case "/user/modifyRole": {
			User u = me();
			int role = i("role");
			if (role < 0 || role > 3)
				throw bad();
			u.role = role;
			return ok();
		}
		case "/user/modifyRequirement": {
			User u = me();
			int r = i("requirement");
			if (r < 0 || r > 5)
				throw bad();
			u.requirement = r;
			return ok();
		}
		case "/user/modifyNickname":
			me().nickname = s("nickname");
			return ok();
		case "/user/modifyIntro":
			me().introduce = s("intro");
			return ok();
		case "/user/modifyMotive":
			return modifyBackground("bgMotive");
		case "/user/modifySpend":
			return modifyBackground("bgSpend");
		case "/user/modifySupport":
			return modifyBackground("bgSupport");
		case "/user/modifyExp":
			return modifyBackground("bgExp");
		case "/user/modifyInvestWish":
			return modifyBackground("bgInvestWish");
		case "/user/modifyInvest":
			return modifyBackground("bgInvest");
		case "/user/background":
			return background(me());
		case "/user/userBackground":
			return background(userById(i("id")));
		case "/user/project": {
			User u = me();
			return obj("pjName", u.pjName, "pjIntro", u.pjIntro, "pjMarketing", u.pjMarketing, "pjTeam", u.pjTeam,
					"pjFinance", u.pjFinance, "pjStructure", u.pjStructure);
		}
		case "/user/modifyProject": {
			User u = me();
			u.pjName = s("pjName");
			u.pjIntro = s("pjIntro");
			u.pjMarketing = s("pjMarketing");
			u.pjTeam = s("pjTeam");
			u.pjFinance = s("pjFinance");
			u.pjStructure = s("pjStructure");
			return ok();
		}
		case "/user/investmentBg": {
			User u = me();
			return obj("ibgField", u.ibgField, "ibgCase", u.ibgCase);
		}
		case "/user/modifyInvestmentBg": {
			User u = me();
			u.ibgField = s("ibgField");
			u.ibgCase = s("ibgCase");
			return ok();
		}
		case "/user/modifyEmail":
			me().email = s("email");
			return ok();
		case "/user/modifyTags":
			return modifyTags();
		case "/user/schadule":
			return obj("rows", schedule(me()));
		case "/user/getschadule":
			return obj("rows", schedule(userById(i("id"))));
		case "/user/deleteSchadule":
			me().schedule.remove(i("eventid"));
			return ok();
		case "/user/uploadAvatar":
			return uploadAvatar();
		case "/user/modifyPassword": {
			User u = me();
			if (!u.password.equals(s("oldPassword")))
				throw new Fail(400, WRONG_PASSWORD, "原密码错误");
			u.password = password(s("newPassword"));
			return ok();
		}

		// ---- events ----
		case "/event/getEvent":
			return event(eventById(i("eventid")), meOrNull());
		case "/event/checkin":
			return checkin();
		case "/event/getList1":
			return eventList(false);
		case "/event/getList":
			return eventList(true);
		case "/event/getChatroomList": {
			List<Object> rows = new ArrayList<Object>();
			for (Event e : sortedEvents())
				if (e.chatroom == 1)
					rows.add(event(e, meOrNull()));
			return obj("rows", rows);
		}
		case "/event/getFilterCityList": {
			List<Object> rows = new ArrayList<Object>();
			for (Named c : store.cities)
				for (Event e : store.events)
					if (e.cityId == c.id) {
						rows.add(obj("cityid", c.id, "name", c.name));
						break;
					}
			return obj("rows", rows);
		}
		case "/event/eventEnrollApp":
			return enroll();
		case "/event/attendeelist1":
			return attendees();
		case "/event/selectCheckinList": {
			User u = me();
			Event e = eventById(i("eventid"));
			if (e.organizerId != u.id)
				throw new Fail(403, NOT_ALLOWED, "只有主办方可以查看");
			List<Object> all = new ArrayList<Object>();
			for (int id : e.checkins)
				all.add(fullUser(store.user(id), false));
			Map<String, Object> page = page(all);
			page.put("checkinNumber", e.checkins.size());
			return page;
		}
		case "/event/myEvents": {
			User u = me();
			List<Object> all = new ArrayList<Object>();
			for (Event e : sortedEvents())
				if (e.organizerId == u.id)
					all.add(obj("eventid", e.id, "eventname", e.name, "begintime", TIME.format(e.begin), "image",
							e.image, "checkinNumber", e.checkins.size(), "reviewStatus", e.reviewStatus));
			return page(all);
		}

		// ---- home and angels ----
		case "/main/getEvents": {
			List<Object> rows = new ArrayList<Object>();
			for (Event e : sortedEvents())
				if (e.top == 1)
					rows.add(event(e, meOrNull()));
			return obj("advs", ads(store.homeAds), "rows", rows);
		}
		case "/main/getLastMessage": {
			List<Notice> n = notices();
			if (n.isEmpty())
				throw new Fail(404, NOT_FOUND, "没有消息");
			return notice(n.get(0));
		}
		case "/main/getMessages": {
			List<Object> rows = new ArrayList<Object>();
			for (Notice n : notices())
				rows.add(notice(n));
			return obj("rows", rows);
		}
		case "/main/angelList": {
			int type = i("type");
			Set<Integer> ids = new LinkedHashSet<Integer>();
			for (Slot s : store.slots)
				if (s.type == type)
					ids.add(s.userId);
			List<Object> rows = new ArrayList<Object>();
			for (int id : ids)
				rows.add(attendee(store.user(id)));
			return obj("rows", rows);
		}
		case "/main/angel": {
			User angel = userById(i("userid"));
			List<Object> lunchs = new ArrayList<Object>(), datings = new ArrayList<Object>();
			for (Event e : sortedEvents())
				for (Slot s : store.slots)
					if (s.userId == angel.id && s.eventId == e.id)
						(s.type == 1 ? lunchs : datings).add(event(e, meOrNull()));
			return obj("introduce", angel.introduce, "lunchs", lunchs, "datings", datings);
		}
		case "/main/angelOrder":
			return angelOrder();

		// ---- circles ----
		case "/group/groupIndex": {
			User u = meOrNull();
			List<Object> mine = new ArrayList<Object>(), rest = new ArrayList<Object>();
			for (Circle c : store.circles)
				(u != null && c.members.contains(u.id) ? mine : rest).add(group(c, u));
			return obj("advs", ads(store.circleAds), "myGroups", mine, "recommendGroups", rest);
		}
		case "/group/selectGroups":
		case "/group/search": {
			User u = meOrNull();
			String kw = path.equals("/group/search") ? s("keyword").trim().toLowerCase() : "";
			List<Object> all = new ArrayList<Object>();
			for (Circle c : store.circles)
				if (kw.isEmpty() || c.name.toLowerCase().contains(kw) || c.brief.toLowerCase().contains(kw))
					all.add(group(c, u));
			return page(all);
		}
		case "/group/selectGroup":
			return group(circleById(i("groupId")), meOrNull());
		case "/group/myGroups": {
			User u = me();
			List<Object> owned = new ArrayList<Object>(), joined = new ArrayList<Object>();
			for (Circle c : store.circles)
				if (c.ownerId == u.id)
					owned.add(group(c, u));
				else if (c.members.contains(u.id))
					joined.add(group(c, u));
			return obj("myGroups", owned, "joinedGroups", joined);
		}
		case "/group/joinGroup": {
			User u = me();
			circleById(i("groupId")).members.add(u.id);
			return ok();
		}
		case "/group/quitGroup": {
			User u = me();
			Circle c = circleById(i("groupId"));
			if (c.ownerId == u.id)
				deleteCircle(c);
			else
				c.members.remove(u.id);
			return ok();
		}
		case "/group/createGroup":
		case "/group/modifyGroup":
			return saveGroup(path.equals("/group/createGroup"));

		// ---- topics ----
		case "/topic/selectTopics": {
			User u = meOrNull();
			Circle c = circleById(i("groupId"));
			List<Object> all = new ArrayList<Object>();
			for (Topic t : newestTopics())
				if (t.circleId == c.id)
					all.add(topic(t, u));
			return page(all);
		}
		case "/topic/selectTopic":
			return topic(topicById(i("topicId")), meOrNull());
		case "/topic/selectTopicTypes": {
			List<Object> rows = new ArrayList<Object>();
			for (Named t : store.topicTypes)
				rows.add(obj("id", t.id, "name", t.name));
			return obj("rows", rows);
		}
		case "/topic/createTopic":
			return createTopic();
		case "/topic/replyTopic": {
			User u = me();
			Topic t = topicById(i("topicId"));
			String content = s("content");
			if (content.trim().isEmpty())
				throw bad();
			Comment c = new Comment();
			c.id = store.nextCommentId();
			c.topicId = t.id;
			c.userId = u.id;
			c.toUserId = p.containsKey("toUserId") ? i("toUserId") : 0;
			c.content = content;
			c.created = now();
			store.comments.add(c);
			return ok();
		}
		case "/topic/selectReplys": {
			Topic t = topicById(i("topicId"));
			List<Object> all = new ArrayList<Object>();
			for (Comment c : store.comments)
				if (c.topicId == t.id)
					all.add(comment(c));
			return page(all);
		}
		case "/topic/saveTopic": {
			User u = me();
			Topic t = topicById(i("topicId"));
			boolean saved = t.savers.add(u.id);
			if (!saved)
				t.savers.remove(u.id);
			Map<String, Object> r = ok();
			r.put("type", saved ? 1 : 0);
			return r;
		}
		case "/topic/shareTopic": {
			me();
			topicById(i("topicId")).shareNumber++;
			return ok();
		}
		case "/topic/reportTopic": {
			User u = me();
			topicById(i("topicId")).reporters.add(u.id);
			return ok();
		}
		case "/topic/deleteTopic": {
			User u = me();
			Topic t = topicById(i("topicId"));
			Circle c = store.circle(t.circleId);
			if (t.userId != u.id && (c == null || c.ownerId != u.id))
				throw new Fail(403, NOT_ALLOWED, "您不是圈主无法删除帖子");
			deleteTopic(t);
			return ok();
		}
		case "/topic/myTopics": {
			User u = me();
			List<Object> all = new ArrayList<Object>();
			for (Topic t : newestTopics())
				if (t.userId == u.id)
					all.add(topic(t, u));
			return page(all);
		}
		case "/topic/selectSaveTopics": {
			User u = me();
			List<Object> all = new ArrayList<Object>();
			for (Topic t : newestTopics())
				if (t.savers.contains(u.id))
					all.add(topic(t, u));
			return page(all);
		}
		case "/topic/selectMyArchiveNumber": {
			User u = me();
			int groups = 0, mine = 0, saved = 0;
			for (Circle c : store.circles)
				if (c.members.contains(u.id))
					groups++;
			for (Topic t : store.topics) {
				if (t.userId == u.id)
					mine++;
				if (t.savers.contains(u.id))
					saved++;
			}
			return obj("myGroupNumber", groups, "myTopicNumber", mine, "mySaveTopicNumber", saved);
		}

		// ---- friends, tags, system ----
		case "/friend/taglist": {
			List<Object> rows = new ArrayList<Object>();
			for (Named t : store.tags)
				rows.add(obj("tagid", t.id, "tagname", t.name));
			return rows;
		}
		case "/friend/findbytag1": {
			int tagid = i("tagid");
			List<Object> all = new ArrayList<Object>();
			for (User u : store.users)
				if (u.tags.contains(tagid))
					all.add(obj("userid", u.id, "username", u.username, "nickname", u.nickname, "avatar", u.avatar,
							"authTitle", u.authTitle, "tags", tags(u)));
			return page(all);
		}
		case "/system/androidUpdate": {
			if (store.apk == null || store.appVersion == null)
				throw new Fail(200, NOT_FOUND, "没有新版本");
			Map<String, Object> r = ok();
			r.put("version", store.appVersion);
			return r;
		}
		case "/system/sendLoginMessage":
		case "/system/sendRegisterMessage": {
			String m = path.substring(8) + " " + s("id");
			store.messages.add(m);
			System.out.println("[stub-server] " + m);
			return ok();
		}
		default:
			throw new Fail(404, NOT_FOUND, "接口不存在: " + path);
		}
	}

	// ---- account ----

	private Object register() {
		String mobile = mobile();
		if (store.userByMobile(mobile) != null)
			throw new Fail(200, MOBILE_REGISTERED, "该手机号已注册");
		Map<String, Object> r = ok();
		r.put("code", Integer.parseInt(sendCode(store.registerCodes, mobile)));
		return r;
	}

	private Object mobilecode() {
		String mobile = mobile();
		if (store.userByMobile(mobile) != null)
			throw new Fail(400, MOBILE_REGISTERED, "该手机号已注册");
		checkCode(store.registerCodes, mobile);
		User u = new User();
		u.password = password(s("password"));
		store.registerCodes.remove(mobile);
		u.id = store.nextUserId();
		u.mobile = mobile;
		u.username = mobile;
		u.token = "t" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + u.id;
		store.users.add(u);
		return fullUser(u, true);
	}

	private Object login() {
		String name = s("username");
		for (User u : store.users)
			if (!name.isEmpty() && (name.equals(u.username) || name.equals(u.mobile))) {
				if (!u.password.equals(s("password")))
					throw new Fail(401, WRONG_PASSWORD, "密码错误");
				return fullUser(u, true);
			}
		throw new Fail(401, UNKNOWN_USER, "用户不存在");
	}

	private Object forgetPasswordCode() {
		String mobile = mobile();
		if (store.userByMobile(mobile) == null)
			throw new Fail(200, UNKNOWN_USER, "该手机号未注册");
		Map<String, Object> r = ok();
		r.put("code", Integer.parseInt(sendCode(store.passwordCodes, mobile)));
		return r;
	}

	private Object forgetPassword() {
		String mobile = mobile();
		User u = store.userByMobile(mobile);
		if (u == null)
			throw new Fail(200, UNKNOWN_USER, "该手机号未注册");
		checkCode(store.passwordCodes, mobile);
		u.password = password(s("password"));
		store.passwordCodes.remove(mobile);
		return ok();
	}

	/** Issues a 6-digit code valid for 10 minutes and logs it (the SMS stand-in). */
	private String sendCode(Map<String, Code> codes, String mobile) {
		Code c = new Code();
		c.code = String.valueOf(100000 + random.nextInt(900000));
		c.expires = now().plusMinutes(10);
		codes.put(mobile, c);
		System.out.println("[stub-server] SMS to " + mobile + ": 验证码 " + c.code);
		return c.code;
	}

	private void checkCode(Map<String, Code> codes, String mobile) {
		Code c = codes.get(mobile);
		if (c == null || !c.code.equals(s("code").trim()) || c.expires.isBefore(LocalDateTime.now()))
			throw new Fail(400, BAD_CODE, "验证码错误或已过期");
	}

	private String mobile() {
		String m = s("mobile").trim();
		if (m.isEmpty())
			throw bad();
		return m;
	}

	private String password(String pwd) {
		if (pwd.length() < 6 || pwd.length() > 12)
			throw new Fail(400, BAD_PARAM, "密码应为6-12位");
		return pwd;
	}

	private Object modifyBackground(String key) {
		User u = me();
		u.background.put(key, i(key));
		return ok();
	}

	private Object background(User u) {
		Map<String, Object> r = obj();
		for (Map.Entry<String, Integer> e : u.background.entrySet())
			r.put(e.getKey(), e.getKey().equals("bgMotive") ? String.valueOf(e.getValue()) : e.getValue());
		return r;
	}

	private Object modifyTags() {
		User u = me();
		String ids = s("tagIds").trim();
		u.tags.clear();
		if (!ids.isEmpty() && !ids.equals("null"))
			for (String id : ids.split(",")) {
				try {
					int tid = Integer.parseInt(id.trim());
					if (store.tag(tid) != null && !u.tags.contains(tid))
						u.tags.add(tid);
				} catch (NumberFormatException e) {
					// not a tag id
				}
			}
		return ok();
	}

	private List<Object> schedule(User u) {
		List<Object> rows = new ArrayList<Object>();
		for (Event e : sortedEvents())
			if (u.schedule.contains(e.id))
				rows.add(obj("eventid", e.id, "eventname", e.name, "begintime", TIME.format(e.begin), "endtime",
						TIME.format(e.end)));
		return rows;
	}

	private Object uploadAvatar() {
		User u = me();
		Part img = image();
		if (img == null)
			throw bad();
		u.avatar = "/image/" + store.putImage(name(img), img.bytes);
		Map<String, Object> r = ok();
		r.put("avatar", u.avatar);
		return r;
	}

	// ---- events ----

	private Object checkin() {
		User u = me();
		Event e = store.event(i("eventid"));
		if (e == null)
			throw new Fail(200, NOT_FOUND, "活动不存在");
		e.checkins.add(u.id);
		u.schedule.add(e.id);
		return ok();
	}

	private Object eventList(boolean chatroomsOnly) {
		int city = p.containsKey("cityid") && !s("cityid").isEmpty() ? i("cityid") : 0;
		int timeId = p.containsKey("timeId") && !s("timeId").isEmpty() ? i("timeId") : 0;
		LocalDateTime from = LocalDate.now().atStartOfDay(), to = null;
		switch (timeId) {
		case 1:
			to = from.plusDays(1);
			break;
		case 2:
			from = from.plusDays(1);
			to = from.plusDays(1);
			break;
		case 3:
			to = from.plusDays(7);
			break;
		case 4:
			to = from.plusMonths(1);
			break;
		case 5:
			to = from.plusMonths(3);
			break;
		default:
			from = null;
		}
		User u = meOrNull();
		List<Object> all = new ArrayList<Object>();
		for (Event e : sortedEvents()) {
			if (city != 0 && e.cityId != city)
				continue;
			if (from != null && (e.begin.isBefore(from) || !e.begin.isBefore(to)))
				continue;
			if (chatroomsOnly && e.chatroom != 1)
				continue;
			all.add(event(e, u));
		}
		return page(all);
	}

	private Object enroll() {
		Event e = store.event(i("eventId"));
		if (e == null)
			throw new Fail(200, NOT_FOUND, "活动不存在");
		String mobile = mobile();
		Enrollment en = null;
		for (Enrollment x : e.enrollments)
			if (x.mobile.equals(mobile))
				en = x;
		if (en == null) {
			en = new Enrollment();
			en.mobile = mobile;
			e.enrollments.add(en);
		}
		en.name = s("name");
		en.company = s("company");
		en.companyTitle = s("companyTitle");
		User u = store.userByMobile(mobile);
		if (u != null)
			u.schedule.add(e.id);
		return ok();
	}

	private Object attendees() {
		Event e = eventById(i("eventid"));
		List<Object> all = new ArrayList<Object>();
		if ("1".equals(s("isGuest"))) {
			Set<Integer> ids = new LinkedHashSet<Integer>();
			for (Slot s : store.slots)
				if (s.eventId == e.id)
					ids.add(s.userId);
			for (int id : ids)
				all.add(attendee(store.user(id)));
		} else {
			for (Enrollment en : e.enrollments) {
				User u = store.userByMobile(en.mobile);
				if (u != null)
					all.add(attendee(u));
				else
					all.add(obj("username", en.name, "nickname", en.name, "avatar", "", "authTitle",
							en.companyTitle, "tags", ""));
			}
		}
		return page(all);
	}

	private Object angelOrder() {
		User u = store.userByToken(s("token"));
		if (u == null)
			throw new Fail(200, NOT_LOGGED_IN, "请先登录");
		int angel = i("userid"), eventId = i("eventid");
		int type = p.containsKey("type") ? i("type") : 2;
		boolean has = false;
		// The app sends type=2 for lunches and datings alike: any slot of the angel at the event counts
		for (Slot s : store.slots)
			if (s.userId == angel && s.eventId == eventId)
				has = true;
		if (!has)
			throw new Fail(200, NOT_FOUND, "没有可预约的时段");
		boolean booked = false;
		for (Booking b : store.bookings)
			if (b.userId == u.id && b.angelId == angel && b.eventId == eventId && b.type == type)
				booked = true;
		if (!booked) {
			Booking b = new Booking();
			b.userId = u.id;
			b.angelId = angel;
			b.eventId = eventId;
			b.type = type;
			store.bookings.add(b);
		}
		u.schedule.add(eventId);
		return ok();
	}

	// ---- circles and topics ----

	private Object saveGroup(boolean create) {
		User u = me();
		String name = s("name").trim();
		if (name.isEmpty())
			throw bad();
		Circle c;
		if (create) {
			c = new Circle();
			c.id = store.nextCircleId();
			c.ownerId = u.id;
			c.members.add(u.id);
			store.circles.add(c);
		} else {
			c = store.circle(i("groupId"));
			if (c == null)
				throw new Fail(404, NOT_FOUND, "圈子不存在");
			if (c.ownerId != u.id)
				throw new Fail(403, NOT_ALLOWED, "只有圈主可以修改");
		}
		c.name = name;
		c.brief = s("brief");
		Part img = image();
		if (img != null)
			c.logo = store.putImage(name(img), img.bytes);
		Map<String, Object> r = ok();
		r.put("id", c.id);
		return r;
	}

	private void deleteCircle(Circle c) {
		for (Topic t : new ArrayList<Topic>(store.topics))
			if (t.circleId == c.id)
				deleteTopic(t);
		store.circles.remove(c);
	}

	private void deleteTopic(Topic t) {
		for (Iterator<Comment> it = store.comments.iterator(); it.hasNext();)
			if (it.next().topicId == t.id)
				it.remove();
		store.topics.remove(t);
	}

	private Object createTopic() {
		User u = me();
		Circle c = store.circle(i("groupId"));
		if (c == null)
			throw new Fail(404, NOT_FOUND, "圈子不存在");
		if (!c.members.contains(u.id))
			throw new Fail(403, NOT_ALLOWED, "请先加入圈子");
		String content = s("content");
		if (content.trim().isEmpty())
			throw bad();
		Topic t = new Topic();
		t.id = store.nextTopicId();
		t.circleId = c.id;
		t.userId = u.id;
		t.type = p.containsKey("type") && !s("type").isEmpty() ? i("type") : 0;
		t.content = content;
		t.created = now();
		for (Part f : files)
			if (f.field.equals("image") && f.bytes.length > 0)
				t.images.add(store.putImage(name(f), f.bytes));
		store.topics.add(t);
		return ok();
	}

	private List<Topic> newestTopics() {
		List<Topic> list = new ArrayList<Topic>(store.topics);
		list.sort(Comparator.comparing((Topic t) -> t.created).thenComparing(t -> t.id).reversed());
		return list;
	}

	// ---- serializers ----

	/** Full user (toPersonPageModel); token and ext_pwd only for the owner. */
	private Map<String, Object> fullUser(User u, boolean owner) {
		Map<String, Object> m = obj("userid", u.id, "username", u.username, "name", u.name, "nickname", u.nickname,
				"role", u.role, "mobile", u.mobile, "isAuth", u.isAuth, "email", u.email, "age", u.age, "avatar",
				u.avatar, "city", u.city, "title", u.title, "requirement", u.requirement, "introduce", u.introduce,
				"pjName", u.pjName, "pjIntro", u.pjIntro, "pjMarketing", u.pjMarketing, "pjTeam", u.pjTeam,
				"pjFinance", u.pjFinance, "pjStructure", u.pjStructure, "company", u.company, "companyTitle",
				u.companyTitle, "tags", tags(u));
		if (u.background.containsKey("bgMotive"))
			m.put("bgMotive", u.background.get("bgMotive"));
		if (owner) {
			m.put("token", u.token);
			m.put("ext_pwd", u.password);
		}
		return m;
	}

	/** Attendee / angel (toAttendUser): tags as one comma-joined string. */
	private Map<String, Object> attendee(User u) {
		StringBuilder tags = new StringBuilder();
		for (int id : u.tags) {
			Named t = store.tag(id);
			if (t != null)
				tags.append(tags.length() > 0 ? "," : "").append(t.name);
		}
		return obj("userid", u.id, "username", u.username, "nickname", u.nickname, "avatar", u.avatar, "authTitle",
				u.authTitle, "tags", tags.toString());
	}

	private List<Object> tags(User u) {
		List<Object> list = new ArrayList<Object>();
		for (int id : u.tags) {
			Named t = store.tag(id);
			if (t != null)
				list.add(obj("tagid", t.id, "tagname", t.name));
		}
		return list;
	}

	/** One event shape for Activity and ChatRoom readers; enroll and checkin per viewer. */
	private Map<String, Object> event(Event e, User viewer) {
		int enroll = 0;
		if (viewer != null)
			for (Enrollment en : e.enrollments)
				if (en.mobile.equals(viewer.mobile))
					enroll = 1;
		Named city = store.city(e.cityId);
		return obj("eventid", e.id, "eventname", e.name, "begintime", TIME.format(e.begin), "endtime",
				TIME.format(e.end), "address", e.address, "map", e.map.isEmpty() ? "" : base + "/image/" + e.map,
				"image", e.image, "bigimage", e.bigimage, "hot", e.hot, "enroll", enroll, "chatroom", e.chatroom,
				"dinner", e.dinner, "dating", e.dating, "raffle", e.raffle, "top", e.top, "status", e.status,
				"organizer", e.organizer, "content", e.content, "hxGroupId", e.hxGroupId, "cityName",
				city == null ? "" : city.name, "checkin", viewer != null && e.checkins.contains(viewer.id));
	}

	private Map<String, Object> group(Circle c, User viewer) {
		User owner = store.user(c.ownerId);
		int today = 0;
		for (Topic t : store.topics)
			if (t.circleId == c.id && t.created.toLocalDate().equals(LocalDate.now()))
				today++;
		return obj("id", c.id, "name", c.name, "brief", c.brief, "logo", c.logo.isEmpty() ? "" : base + "/image/"
				+ c.logo, "todayTopicNumber", today, "joined", viewer != null && c.members.contains(viewer.id),
				"groupTypeId", c.groupTypeId, "userId", c.ownerId, "nickname", owner == null ? "" : owner.nickname,
				"totelMemberNumber", c.members.size());
	}

	private Map<String, Object> topic(Topic t, User viewer) {
		User a = store.user(t.userId);
		Circle c = store.circle(t.circleId);
		int replies = 0;
		for (Comment cm : store.comments)
			if (cm.topicId == t.id)
				replies++;
		StringBuilder imgs = new StringBuilder();
		for (String name : t.images)
			imgs.append(imgs.length() > 0 ? "," : "").append(base).append("/image/").append(name);
		return obj("id", t.id, "userId", t.userId, "avatar", a == null ? "" : a.avatar, "nickname",
				a == null ? "" : a.nickname, "username", a == null ? "" : a.username, "createTime",
				TIME.format(t.created), "content", t.content, "replyNumber", replies, "shareNumber", t.shareNumber,
				"saveNumber", t.savers.size(), "saved", viewer != null && t.savers.contains(viewer.id), "groupname",
				c == null ? "" : c.name, "images", imgs.toString());
	}

	private Map<String, Object> comment(Comment c) {
		User a = store.user(c.userId), to = store.user(c.toUserId);
		return obj("id", c.id, "userId", c.userId, "avator", a == null ? "" : a.avatar, "username",
				a == null ? "" : a.username, "nickname", a == null ? "" : a.nickname, "toUserId", c.toUserId,
				"toUsername", to == null ? "" : to.username, "toNickname", to == null ? "" : to.nickname, "content",
				c.content, "createTime", TIME.format(c.created));
	}

	private List<Object> ads(List<Ad> ads) {
		List<Object> list = new ArrayList<Object>();
		for (Ad a : ads)
			list.add(obj("type", a.type, "eventid", a.targetId, "url", a.url, "image", a.image));
		return list;
	}

	private Map<String, Object> notice(Notice n) {
		return obj("createtime", TIME.format(n.created), "message", n.message);
	}

	private List<Notice> notices() {
		List<Notice> list = new ArrayList<Notice>(store.notices);
		list.sort(Comparator.comparing((Notice n) -> n.created).reversed());
		return list;
	}

	private List<Event> sortedEvents() {
		List<Event> list = new ArrayList<Event>(store.events);
		list.sort(Comparator.comparing((Event e) -> e.begin).thenComparing(e -> e.id));
		return list;
	}

	/** One page of 10 rows at the 0-based cursor; the reply cursor is the next page (unchanged when empty). */
	private Map<String, Object> page(List<Object> all) {
		int cursor = 0;
		try {
			cursor = Math.max(0, Integer.parseInt(s("cursor").trim()));
		} catch (NumberFormatException e) {
			// no cursor: the first page
		}
		int from = (int) Math.min((long) cursor * PAGE, all.size());
		List<Object> rows = new ArrayList<Object>(all.subList(from, Math.min(from + PAGE, all.size())));
		return obj("rows", rows, "cursor", rows.isEmpty() ? cursor : cursor + 1);
	}

	// ---- params ----

	private String s(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private int i(String key) {
		try {
			return Integer.parseInt(s(key).trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, BAD_PARAM, "参数错误: " + key);
		}
	}

	private User me() {
		User u = store.userByToken(s("token"));
		if (u == null)
			throw new Fail(401, NOT_LOGGED_IN, "请先登录");
		return u;
	}

	private User meOrNull() {
		return store.userByToken(s("token"));
	}

	private User userById(int id) {
		User u = store.user(id);
		if (u == null)
			throw new Fail(404, UNKNOWN_USER, "用户不存在");
		return u;
	}

	private Event eventById(int id) {
		Event e = store.event(id);
		if (e == null)
			throw new Fail(404, NOT_FOUND, "活动不存在");
		return e;
	}

	private Circle circleById(int id) {
		Circle c = store.circle(id);
		if (c == null)
			throw new Fail(404, NOT_FOUND, "圈子不存在");
		return c;
	}

	private Topic topicById(int id) {
		Topic t = store.topic(id);
		if (t == null)
			throw new Fail(404, NOT_FOUND, "帖子不存在");
		return t;
	}

	/** The uploaded file part named "image", if any. */
	private Part image() {
		for (Part f : files)
			if (f.field.equals("image") && f.bytes.length > 0)
				return f;
		return null;
	}

	private String name(Part f) {
		return f.filename.isEmpty() ? s("filename") : f.filename;
	}

	private static Fail bad() {
		return new Fail(400, BAD_PARAM, "参数错误");
	}

	private static Map<String, Object> ok() {
		return sr(0, "");
	}

	private static LocalDateTime now() {
		return LocalDateTime.now().withNano(0);
	}

	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P')
			return "image/png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			return "image/jpeg";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
			return "image/gif";
		return "application/octet-stream";
	}
}
