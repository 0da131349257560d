/*
 * Turns server JSON replies into an in-memory list of categories with their topics plus a list of
 * information notices, and answers index-based reads and writes on them. parseFullResponse builds
 * both lists from scratch: valid notices first, then categories in the order stores (reversed),
 * overall (id -1), favorites (id -2) and plain categories, and finally each category's topics,
 * read from the reply object keyed by that id. parseMorePage appends to, and parseRefreshResponse
 * replaces, the topics of the category at selectedIndex, so a full parse must come first. Every
 * parse first stores the reply's time values in the shared UserSession and hands non-zero error
 * replies to a DialogMessage instead of reading data.
 */
package app.card;

import app.coupon.model.Category;
import app.coupon.model.DialogMessage;
import app.coupon.model.Information;
import app.coupon.model.Tag;
import app.coupon.model.Topic;
import app.managers.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListParser {

	/**
	 * Both lists stay null until parseFullResponse assigns them, so every index-based getter and
	 * setter below needs a full parse to have run first.
	 */
	public ArrayList<Category> categories;
	public ArrayList<Information> informations;

	/**
	 * Position in categories that parseMorePage and parseRefreshResponse write to; the caller must
	 * set it before either call.
	 */
	public int selectedIndex;

	/**
	 * After a complete full parse this equals categories.size(): kept stores plus the overall and
	 * favorites entries plus every plain category.
	 */
	private int categoryCount = 0;
	private int informationCount;
	/**
	 * Taken from the reply's new_count on a full parse, or from setNewCount.
	 */
	private int newCount;
	private int tagCount;
	/**
	 * Reads the error details of a reply whose error value is non-zero; the same instance is
	 * reused by all three parse methods.
	 */
	private DialogMessage errorHandler = new DialogMessage();

	private int errorCode = 0;
	public boolean dirty = false;

	/**
	 * A negative count is ignored and the old value kept; zero is accepted.
	 */
	public void setNewCount(int _count) {
		if (_count < 0)
			return;
		newCount = _count;
	}

	/**
	 * An index at or past the list size is ignored; a negative index is not checked, so
	 * ArrayList.get throws.
	 */
	public void setSortOrder(int _category_index, int _sort_order) {
		if (categories.size() <= _category_index)
			return;
		categories.get(_category_index).sortOrder = _sort_order;
	}

	public void setCount(int _category_index, int _count) {
		if (categories.size() <= _category_index)
			return;
		categories.get(_category_index).count = _count;
	}

	/**
	 * The index must be in range, otherwise ArrayList.get throws IndexOutOfBoundsException.
	 */
	public void setFlagged(int _category_index, boolean _flag) {
		categories.get(_category_index).flagged = _flag;
	}

	public void setLimit(int _category_index, int _limit) {
		if (categories.size() <= _category_index)
			return;
		categories.get(_category_index).pageSize = _limit;
	}

	public void parseFullResponse(JSONObject _json) throws JSONException {
		// getInt throws JSONException if error, time or time_string is absent, before any list is
		// touched.
		errorCode = _json.getInt("error");
		// The session is updated before the error check, so error replies still change its type
		// and token.
		UserSession uses = UserSession.getInstance();
		uses.setType(_json.getInt("time"));
		uses.setToken(_json.getString("time_string"));

		if (errorCode != 0) {
			errorHandler.parse(_json);
		} else {
			try {
				// Assigned directly, so a negative new_count is stored here even though
				// setNewCount would reject it.
				newCount = _json.getInt("new_count");

				JSONArray ary_informations = _json.getJSONArray("informations");
				Information information;
				informations = new ArrayList<Information>();

				// Counts only kept entries, raised as each one is added, so it always equals
				// informations.size(), even after a parse that stopped part way.
				informationCount = 0;
				for (int i = 0; i < ary_informations.length(); i++) {
					JSONObject obj_information = ary_informations.getJSONObject(i);

					boolean invalid = false;
					information = new Information();
					// A notice is kept only if id is at least 0, title and published_at are
					// non-empty and is_read is at least 0; description is optional.
					if (obj_information.isNull("id") || obj_information.getInt("id") <= -1)
						invalid = true;
					else
						information.kind = obj_information.getInt("id");

					if (obj_information.isNull("title") || obj_information.getString("title").length() == 0)
						invalid = true;
					else
						information.title = obj_information.getString("title");

					if (obj_information.isNull("published_at") || obj_information.getString("published_at").length() == 0)
						invalid = true;
					else {
						// Expects at least 14 characters of digits in year, month, day, hour,
						// minute, second order; only the date part is kept, in the form
						// YYYY年MM月DD日. A shorter value throws, and the outer catch ends the whole
						// parse as failed.
						information.subtitle = obj_information.getString("published_at");
						String YYYY = information.subtitle.substring(0, 4);
						String MM = information.subtitle.substring(4, 6);
						String DD = information.subtitle.substring(6, 8);
						String HH = information.subtitle.substring(8, 10);
						String MI = information.subtitle.substring(10, 12);
						String SS = information.subtitle.substring(12, 14);
						information.subtitle = YYYY + "年" + MM + "月" + DD + "日";
					}
					// A missing or empty description becomes an empty string rather than null, so
					// getInformationDescription never returns null for a kept notice.
					if (obj_information.isNull("description") || obj_information.getString("description").length() == 0)
						information.url = "";
					else
						information.url = obj_information.getString("description");

					if (obj_information.isNull("is_read") || obj_information.getInt("is_read") <= -1)
						invalid = true;
					else {
						information.count = obj_information.getInt("is_read");
						information.pageIndex = information.count;// 暂时作为is_read的容器
					}

					// Tags are read for every notice, including ones later dropped as invalid.
					information.routes = new ArrayList<Tag>();
					if (!obj_information.isNull("tags")) {
						JSONArray ary_info = obj_information.getJSONArray("tags");
						for (int j = 0; j < ary_info.length(); j++) {
							JSONObject obj_info = ary_info.getJSONObject(j);
							Tag tag = new Tag();

							if (!obj_info.isNull("id"))
								tag.number = obj_info.getInt("id");
							if (!obj_info.isNull("type"))
								tag.row = obj_info.getString("type");
							if (!obj_info.isNull("title"))
								tag.column = obj_info.getString("title");

							information.routes.add(tag);
						}
					}

					// Dropped notices simply do not appear, so positions in informations do not
					// match positions in the reply array.
					if (!invalid) {
						informations.add(information);
						informationCount++;
					}
				}

				JSONArray ary_stores = _json.getJSONArray("stores");
				Category category;
				categories = new ArrayList<Category>();

				// Starts at the full array length and is lowered once per dropped store, leaving
				// the number actually added.
				categoryCount = ary_stores.length();
				// Walks the array from its end, so stores appear in categories in reverse reply
				// order; a store needs both id and title to be kept.
				for (int i = ary_stores.length() - 1; i >= 0; i--) {
					JSONObject obj_store = ary_stores.getJSONObject(i);

					boolean invalid = false;
					category = new Category();
					if (!obj_store.isNull("id"))
						category.id = obj_store.getInt("id");
					else
						invalid = true;
					if (!obj_store.isNull("title"))
						category.name = obj_store.getString("title");
					else
						invalid = true;

					if (!invalid) {
						categories.add(category);
					} else
						categoryCount--;
				}

				// getJSONObject throws if overall or favorites is missing, which the catch below
				// turns into a failed parse.
				JSONObject obj_overall = _json.getJSONObject("overall");

				// The overall entry is given id -1 so the topic loop can find its topics under the
				// overall key.
				categoryCount = categoryCount + 1;
				category = new Category();
				category.id = -1;
				if (!obj_overall.isNull("category_name"))
					category.name = obj_overall.getString("category_name");

				categories.add(category);

				JSONObject obj_favorites = _json.getJSONObject("favorites");

				categoryCount = categoryCount + 1;
				category = new Category();
				// The favorites entry gets id -2 for the same lookup reason; its name is left
				// unset when category_name is null.
				category.id = -2;
				if (!obj_favorites.isNull("category_name"))
					category.name = obj_favorites.getString("category_name");

				categories.add(category);

				JSONArray ary_informations1 = _json.getJSONArray("categories");

				JSONObject obj_informations1;
				// Plain categories are added even when id or title is null, so each one counts
				// toward categoryCount.
				categoryCount = categoryCount + ary_informations1.length();
				for (int i = 0; i < ary_informations1.length(); i++) {
					obj_informations1 = ary_informations1.getJSONObject(i);

					category = new Category();

					if (!obj_informations1.isNull("id"))
						category.id = obj_informations1.getInt("id");
					if (!obj_informations1.isNull("title"))
						category.name = obj_informations1.getString("title");

					categories.add(category);
				}

			} catch (Exception e) {
				// Any failure while building the lists ends the parse here, leaving the lists as
				// far as they got and skipping all topic parsing; the caller reports the reply as
				// failed.
				throw new JSONException(e.toString());
			}

			// For each category, the topics come from a reply object chosen by its id: -2 and -1
			// map to favorites and overall, any other id to the key of its decimal text, for
			// example id 7 reads the object under key 7.
			for (int i = 0; i < getCategoryCount(); i++) {
				try {
					JSONObject obj_category = null;

					switch (getCategoryId(i)) {
					case -2:
						// favorites
						obj_category = _json.getJSONObject("favorites");
						break;
					case -1:
						// overall
						obj_category = _json.getJSONObject("overall");
						break;
					default:
						// categories
						obj_category = _json.getJSONObject(String.valueOf(getCategoryId(i)));
						break;
					}
					// total_count and limit are optional; when absent, the category keeps the
					// value it was built with.
					if (!obj_category.isNull("total_count")) {
						categories.get(i).totalCount = obj_category.getInt("total_count");
					}
					if (!obj_category.isNull("limit")) {
						categories.get(i).limit = obj_category.getInt("limit");
					}

					JSONArray ary_topics = obj_category.getJSONArray("topics");

					categories.get(i).topics = new ArrayList<Topic>();
					// validCount starts at the number received and drops by one per invalid topic,
					// while loadedCount keeps the raw count; for 20 received with 2 invalid,
					// loaded is 20 and valid is 18.
					categories.get(i).validCount = ary_topics.length();
					categories.get(i).loadedCount = ary_topics.length();

					// More pages are assumed when the reply sets unload to true or when a full
					// page of 20 topics arrived; 19 topics without unload means no more.
					if (!obj_category.isNull("unload") && obj_category.getBoolean("unload")) {
						categories.get(i).hasMore = true;
					} else {
						if (ary_topics.length() < 20) {
							categories.get(i).hasMore = false;
						} else {
							categories.get(i).hasMore = true;
						}
					}

					for (int j = 0; j < ary_topics.length(); j++) {
						JSONObject obj_topic = ary_topics.getJSONObject(j);

						boolean invalid = false;
						Topic topic = new Topic();
						// Starts empty so the tag titles below can be appended to it.
						topic.setDeparture("");

						// A topic is kept only if id, favorite_count, is_favorite and top_position
						// are at least 0 and title and published_at are non-empty; image, url,
						// mile, is_read, coupon_mark and tags are optional.
						if (obj_topic.isNull("id") || obj_topic.getInt("id") <= -1)
							invalid = true;
						else
							topic.setPriority(obj_topic.getInt("id"));
						if (obj_topic.isNull("title") || obj_topic.getString("title").length() <= 0)
							invalid = true;
						else
							topic.setArrival(obj_topic.getString("title"));

						// Percent-encodes the image address as UTF-8, then turns the separators
						// back into plain characters so the address structure survives, while
						// characters such as spaces or non-ASCII letters stay encoded; a space
						// becomes a plus sign.
						if (!obj_topic.isNull("image_url")) {
							String _url = obj_topic.getString("image_url");
							try {
								_url = URLEncoder.encode(_url, "UTF-8");
								_url = _url.replaceAll("%3A", ":");
								_url = _url.replaceAll("%2F", "/");
								// The %25 step runs last so escapes already in the input survive:
								// an incoming %3A is encoded to %253A, which the %3A step does not
								// match, and only then becomes %3A again. If encoding fails the
								// raw address is stored.
								_url = _url.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
							} catch (Exception e) {
							}
							topic.setCarrier(_url);
						}
						// Missing image height or width is stored as 0.
						if (!obj_topic.isNull("image_height_px"))
							topic.setStartHour(obj_topic.getInt("image_height_px"));
						else
							topic.setStartHour(0);

						if (!obj_topic.isNull("image_width_px"))
							topic.setEndHour(obj_topic.getInt("image_width_px"));
						else
							topic.setEndHour(0);

						if (!obj_topic.isNull("url"))
							topic.setRemark(obj_topic.getString("url"));
						if (obj_topic.isNull("published_at") || obj_topic.getString("published_at").length() <= 0)
							invalid = true;
						else
							topic.setNotice(obj_topic.getString("published_at"));
						if (obj_topic.isNull("favorite_count") || obj_topic.getInt("favorite_count") <= -1)
							invalid = true;
						else
							topic.setPriceCap(obj_topic.getInt("favorite_count"));
						if (obj_topic.isNull("is_favorite") || obj_topic.getInt("is_favorite") <= -1)
							invalid = true;
						else
							topic.setTransfers(obj_topic.getInt("is_favorite"));
						if (obj_topic.isNull("top_position") || obj_topic.getInt("top_position") <= -1)
							invalid = true;
						else
							topic.setAccessLevel(obj_topic.getInt("top_position"));
						// mile, is_read and coupon_mark are set only when present and not
						// negative; is_read and coupon_mark become true for any value above 0.
						if (!obj_topic.isNull("mile") && obj_topic.getInt("mile") > -1)
							topic.setSeatCount(obj_topic.getInt("mile"));
						if (!obj_topic.isNull("is_read") && obj_topic.getInt("is_read") > -1)
							topic.setReserved(obj_topic.getInt("is_read") > 0 ? true : false);
						if (!obj_topic.isNull("coupon_mark") && obj_topic.getInt("coupon_mark") > -1)
							topic.setPaid(obj_topic.getInt("coupon_mark") > 0 ? true : false);
						if (!obj_topic.isNull("tags")) {
							JSONArray ary_tags = obj_topic.getJSONArray("tags");
							// Records the tag count of the most recent topic that has tags;
							// nothing in this class reads it.
							tagCount = ary_tags.length();
							for (int k = 0; k < ary_tags.length(); k++) {
								JSONObject obj_tag = ary_tags.getJSONObject(k);
								Tag tag = new Tag();

								if (!obj_tag.isNull("id"))
									tag.number = obj_tag.getInt("id");
								if (!obj_tag.isNull("type"))
									tag.row = obj_tag.getString("type");
								if (!obj_tag.isNull("title")) {
									tag.column = obj_tag.getString("title");
									// Tag titles are joined with no separator, so titles A and B
									// give a departure of AB.
									topic.setDeparture(topic.getDeparture() + tag.column);
								}
								if (!obj_tag.isNull("store_icon_image_path")) {
									tag.label = obj_tag.getString("store_icon_image_path");
									try {
										tag.label = URLEncoder.encode(tag.label, "UTF-8");
										tag.label = tag.label.replaceAll("%3A", ":");
										tag.label = tag.label.replaceAll("%2F", "/");
										tag.label = tag.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
									} catch (UnsupportedEncodingException e) {
									} catch (Exception e) {
										// Leaves the whole method at once, so the current topic is
										// not added and no later topic or category is filled.
										return;
									}
								}
								topic.getLegs().add(tag);
							}
						}

						// Invalid topics are still fully read but never added; only validCount
						// reflects them.
						if (!invalid) {
							categories.get(i).topics.add(topic);
						} else
							categories.get(i).validCount--;
					}

				} catch (Exception e) {
					// A failure in one category's block stops the loop, so that category and every
					// later one may keep null or partial topic lists, which getTopic answers with
					// null.
					break;
				}
			}
		}
	}

	/**
	 * Appends the next page of topics to the category at selectedIndex, keeping the topics already
	 * loaded.
	 */
	public void parseMorePage(JSONObject _json) throws JSONException {
		errorCode = _json.getInt("error");
		UserSession uses = UserSession.getInstance();
		uses.setType(_json.getInt("time"));
		uses.setToken(_json.getString("time_string"));

		if (errorCode != 0) {
			errorHandler.parse(_json);
		} else {
			try {
				// limit is read here only for the overall and favorites entries; for other ids the
				// reply's limit is not read.
				switch (getCategoryId(selectedIndex)) {
				case -2:
					// favorites
					if (!_json.isNull("limit")) {
						categories.get(selectedIndex).limit = _json.getInt("limit");
					}
					break;
				case -1:
					// overall
					if (!_json.isNull("limit")) {
						categories.get(selectedIndex).limit = _json.getInt("limit");
					}
					break;
				default:

					// categories
					String.valueOf(getCategoryId(selectedIndex));
					break;
				}

				JSONArray ary_topics = _json.getJSONArray("topics");

				// Both counts grow by the page size before validation; each invalid topic then
				// takes one back from validCount.
				categories.get(selectedIndex).validCount += ary_topics.length();
				categories.get(selectedIndex).loadedCount += ary_topics.length();

				// Unlike the full parse, unload is not consulted here: only a full page of 20
				// topics keeps hasMore true.
				if (ary_topics.length() < 20) {
					categories.get(selectedIndex).hasMore = false;
				} else {
					categories.get(selectedIndex).hasMore = true;
				}

				for (int i = 0; i < ary_topics.length(); i++) {
					JSONObject obj_topic = ary_topics.getJSONObject(i);

					boolean invalid = false;
					Topic topic = new Topic();
					topic.setDeparture("");

					if (obj_topic.isNull("id") || obj_topic.getInt("id") <= -1)
						invalid = true;
					else
						topic.setPriority(obj_topic.getInt("id"));
					// Unlike the full parse, a missing title does not drop the topic, only an
					// empty one; top_position below follows the same rule.
					if (!obj_topic.isNull("title")) {
						if (obj_topic.getString("title").length() > 0)
							topic.setArrival(obj_topic.getString("title"));
						else
							invalid = true;
					}
					if (!obj_topic.isNull("image_url")) {
						String _url = obj_topic.getString("image_url");
						try {
							_url = URLEncoder.encode(_url, "UTF-8");
							_url = _url.replaceAll("%3A", ":");
							_url = _url.replaceAll("%2F", "/");
							_url = _url.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
						} catch (Exception e) {
						}
						topic.setCarrier(_url);
					}
					if (!obj_topic.isNull("image_height_px"))
						topic.setStartHour(obj_topic.getInt("image_height_px"));
					else
						topic.setStartHour(0);

					if (!obj_topic.isNull("image_width_px"))
						topic.setEndHour(obj_topic.getInt("image_width_px"));
					else
						topic.setEndHour(0);

					if (!obj_topic.isNull("url"))
						topic.setRemark(obj_topic.getString("url"));
					if (obj_topic.isNull("published_at") || obj_topic.getString("published_at").length() <= 0)
						invalid = true;
					else
						topic.setNotice(obj_topic.getString("published_at"));
					if (obj_topic.isNull("favorite_count") || obj_topic.getInt("favorite_count") <= -1)
						invalid = true;
					else
						topic.setPriceCap(obj_topic.getInt("favorite_count"));
					if (obj_topic.isNull("is_favorite") || obj_topic.getInt("is_favorite") <= -1)
						invalid = true;
					else
						topic.setTransfers(obj_topic.getInt("is_favorite"));
					if (!obj_topic.isNull("top_position")) {
						if (obj_topic.getInt("top_position") > -1)
							topic.setAccessLevel(obj_topic.getInt("top_position"));
						else
							invalid = true;
					}
					if (!obj_topic.isNull("mile") && obj_topic.getInt("mile") > -1)
						topic.setSeatCount(obj_topic.getInt("mile"));
					if (!obj_topic.isNull("is_read") && obj_topic.getInt("is_read") > -1)
						topic.setReserved(obj_topic.getInt("is_read") > 0 ? true : false);
					if (!obj_topic.isNull("coupon_mark") && obj_topic.getInt("coupon_mark") > -1)
						topic.setPaid(obj_topic.getInt("coupon_mark") > 0 ? true : false);
					if (!obj_topic.isNull("tags")) {
						JSONArray ary_tags = obj_topic.getJSONArray("tags");
						tagCount = ary_tags.length();
						for (int j = 0; j < ary_tags.length(); j++) {
							JSONObject obj_tag = ary_tags.getJSONObject(j);
							Tag leg = new Tag();

							if (!obj_tag.isNull("id"))
								leg.number = obj_tag.getInt("id");
							if (!obj_tag.isNull("type"))
								leg.row = obj_tag.getString("type");
							if (!obj_tag.isNull("title")) {
								leg.column = obj_tag.getString("title");
								topic.setDeparture(topic.getDeparture() + leg.column);
							}
							if (!obj_tag.isNull("store_icon_image_path")) {
								leg.label = obj_tag.getString("store_icon_image_path");
								try {
									leg.label = URLEncoder.encode(leg.label, "UTF-8");
									leg.label = leg.label.replaceAll("%3A", ":");
									leg.label = leg.label.replaceAll("%2F", "/");
									leg.label = leg.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
								} catch (UnsupportedEncodingException e) {
								} catch (Exception e) {
									return;
								}
							}
							topic.getLegs().add(leg);
						}
					}

					// Appends to the existing list, which must already exist from a full parse;
					// otherwise the add fails and the catch below silently ends the method.
					if (!invalid) {
						categories.get(selectedIndex).topics.add(topic);
					} else
						categories.get(selectedIndex).validCount--;
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Replaces the topics of the category at selectedIndex with the first page from the reply,
	 * resetting both counts.
	 */
	public void parseRefreshResponse(JSONObject _json) throws JSONException {
		errorCode = _json.getInt("error");
		UserSession uses = UserSession.getInstance();
		uses.setType(_json.getInt("time"));
		uses.setToken(_json.getString("time_string"));

		if (errorCode != 0) {
			errorHandler.parse(_json);
		} else {
			try {
				switch (getCategoryId(selectedIndex)) {
				case -2:
					// favorites
					break;
				case -1:
					// overall
					break;
				default:
					// categories
					String.valueOf(getCategoryId(selectedIndex));
					break;
				}
				// Read for any category id, unlike parseMorePage, which reads limit only for the
				// overall and favorites entries.
				if (!_json.isNull("limit")) {
					categories.get(selectedIndex).limit = _json.getInt("limit");
				}
				JSONArray ary_topics = _json.getJSONArray("topics");

				// A fresh list means topics from earlier pages are discarded even if this reply
				// turns out to hold fewer.
				categories.get(selectedIndex).topics = new ArrayList<Topic>();
				categories.get(selectedIndex).validCount = ary_topics.length();
				categories.get(selectedIndex).loadedCount = ary_topics.length();

				// Only the page size decides hasMore here; 20 or more topics keep it true.
				if (ary_topics.length() < 20) {
					categories.get(selectedIndex).hasMore = false;
				} else {
					categories.get(selectedIndex).hasMore = true;
				}

				for (int i = 0; i < ary_topics.length(); i++) {
					JSONObject obj_topic = ary_topics.getJSONObject(i);

					boolean invalid = false;
					Topic topic = new Topic();
					topic.setDeparture("");

					if (obj_topic.isNull("id") || obj_topic.getInt("id") <= -1)
						invalid = true;
					else
						topic.setPriority(obj_topic.getInt("id"));
					// A missing title is allowed but an empty one drops the topic, matching
					// parseMorePage rather than the full parse.
					if (!obj_topic.isNull("title")) {
						if (obj_topic.getString("title").length() > 0)
							topic.setArrival(obj_topic.getString("title"));
						else
							invalid = true;
					}
					if (!obj_topic.isNull("image_url")) {
						String _url = obj_topic.getString("image_url");
						try {
							_url = URLEncoder.encode(_url, "UTF-8");
							_url = _url.replaceAll("%3A", ":");
							_url = _url.replaceAll("%2F", "/");
							_url = _url.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
						} catch (Exception e) {
						}
						topic.setCarrier(_url);
					}
					if (!obj_topic.isNull("image_height_px"))
						topic.setStartHour(obj_topic.getInt("image_height_px"));
					else
						topic.setStartHour(0);

					if (!obj_topic.isNull("image_width_px"))
						topic.setEndHour(obj_topic.getInt("image_width_px"));
					else
						topic.setEndHour(0);

					if (!obj_topic.isNull("url"))
						topic.setRemark(obj_topic.getString("url"));
					if (obj_topic.isNull("published_at") || obj_topic.getString("published_at").length() <= 0)
						invalid = true;
					else
						topic.setNotice(obj_topic.getString("published_at"));
					if (obj_topic.isNull("favorite_count") || obj_topic.getInt("favorite_count") <= -1)
						invalid = true;
					else
						topic.setPriceCap(obj_topic.getInt("favorite_count"));
					if (obj_topic.isNull("is_favorite") || obj_topic.getInt("is_favorite") <= -1)
						invalid = true;
					else
						topic.setTransfers(obj_topic.getInt("is_favorite"));
					if (!obj_topic.isNull("top_position")) {
						if (obj_topic.getInt("top_position") > -1)
							topic.setAccessLevel(obj_topic.getInt("top_position"));
						else
							invalid = true;
					}
					if (!obj_topic.isNull("mile") && obj_topic.getInt("mile") > -1)
						topic.setSeatCount(obj_topic.getInt("mile"));
					if (!obj_topic.isNull("is_read") && obj_topic.getInt("is_read") > -1)
						topic.setReserved(obj_topic.getInt("is_read") > 0 ? true : false);
					if (!obj_topic.isNull("coupon_mark") && obj_topic.getInt("coupon_mark") > -1)
						topic.setPaid(obj_topic.getInt("coupon_mark") > 0 ? true : false);
					if (!obj_topic.isNull("tags")) {
						JSONArray ary_tags = obj_topic.getJSONArray("tags");
						tagCount = ary_tags.length();
						for (int j = 0; j < ary_tags.length(); j++) {
							JSONObject obj_tag = ary_tags.getJSONObject(j);
							Tag leg = new Tag();

							if (!obj_tag.isNull("id"))
								leg.number = obj_tag.getInt("id");
							if (!obj_tag.isNull("type"))
								leg.row = obj_tag.getString("type");
							if (!obj_tag.isNull("title")) {
								leg.column = obj_tag.getString("title");
								topic.setDeparture(topic.getDeparture() + leg.column);
							}
							if (!obj_tag.isNull("store_icon_image_path")) {
								leg.label = obj_tag.getString("store_icon_image_path");
								try {
									leg.label = URLEncoder.encode(leg.label, "UTF-8");
									leg.label = leg.label.replaceAll("%3A", ":");
									leg.label = leg.label.replaceAll("%2F", "/");
									leg.label = leg.label.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%");
								} catch (UnsupportedEncodingException e) {
								} catch (Exception e) {
									return;
								}
							}
							topic.getLegs().add(leg);
						}
					}

					if (!invalid) {
						categories.get(selectedIndex).topics.add(topic);
					} else
						categories.get(selectedIndex).validCount--;
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * All per-index getters below throw IndexOutOfBoundsException for an index outside categories
	 * or informations.
	 */
	public boolean hasMore(int index) {
		return categories.get(index).hasMore;
	}

	public int getLoadedCount(int index) {
		return categories.get(index).loadedCount;
	}

	public int getValidCount(int index) {
		return categories.get(index).validCount;
	}

	/**
	 * Returns the stored counter, not categories.size(); the two agree after a full parse that
	 * completed.
	 */
	public int getCategoryCount() {
		return categoryCount;
	}

	public int getCategoryId(int _index) {
		return categories.get(_index).id;
	}

	public String getCategoryName(int _index) {
		return categories.get(_index).name;
	}

	/**
	 * The notice id is kept in the kind field during parsing.
	 */
	public int getInformationId(int _index) {
		return informations.get(_index).kind;
	}

	/**
	 * Returns the is_read value as parsed, or as later changed by setInformationRead.
	 */
	public int getInformationIsRead(int _index) {
		return informations.get(_index).count;
	}

	public String getInformationPublishedAt(int _index) {
		return informations.get(_index).subtitle;
	}

	public String getInformationTitle(int _index) {
		return informations.get(_index).title;
	}

	public int getInformationCount() {
		return informationCount;
	}

	public String getInformationDescription(int _index) {
		return informations.get(_index).url;
	}

	public int getNewCount() {
		return newCount;
	}

	public int getSortOrder(int _category_index) {
		return categories.get(_category_index).sortOrder;
	}

	public int getCount(int _category_index) {
		return categories.get(_category_index).count;
	}

	public boolean isFlagged(int _category_index) {
		return categories.get(_category_index).flagged;
	}

	/**
	 * Unlike the plain getters, any out-of-range index or a category whose topics were never
	 * filled gives null instead of throwing; a negative index still throws.
	 */
	public Topic getTopic(int _category_index, int _index) {
		if (categories.size() <= _category_index)
			return null;
		Category category = categories.get(_category_index);
		if (category.topics == null)
			return null;
		if (category.topics.size() <= _index)
			return null;
		return category.topics.get(_index);
	}

	/**
	 * These setters let the caller adjust the counts that parsing maintains; an index at or past
	 * the list size is ignored.
	 */
	public void setLoadedCount(int _category_index, int _loadedCount) {
		if (categories.size() <= _category_index)
			return;
		categories.get(_category_index).loadedCount = _loadedCount;
	}

	public void setValidCount(int _category_index, int _validCount) {
		if (categories.size() <= _category_index)
			return;
		categories.get(_category_index).validCount = _validCount;
	}

	/**
	 * informationCount matches informations.size(), so every kept notice is marked read.
	 */
	public void markAllRead() {
		for (int i = 0; i < informationCount; i++)
			setInformationRead(i, 1);
	}

	/**
	 * Marks every notice whose id equals the given one; duplicates are all marked, and an unknown
	 * id changes nothing.
	 */
	public void markReadById(int _id) {
		for (int i = 0; i < informationCount; i++) {
			if (getInformationId(i) == _id)
				setInformationRead(i, 1);
		}
	}

	/**
	 * An index at or past the list size is ignored, so marking beyond the list does nothing.
	 */
	public void setInformationRead(int _index, int _isRead) {
		if (informations.size() <= _index)
			return;
		informations.get(_index).count = _isRead;
	}

	/**
	 * Overwrites pageIndex, which parsing first fills with the is_read value; the index must be in
	 * range or ArrayList.get throws.
	 */
	public void setInformationState(int _index, int _state) {
		informations.get(_index).pageIndex = _state;
	}

}
