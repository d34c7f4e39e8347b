/*
 * Shared by the pages of this folder. What a page shows comes from the forum site whose address
 * the app gives (NativeInterface.getWebSite()); when logged in, securityKey goes with every
 * request. Lists and posts are plain JSON at /json/<path> (a failure is
 * {"state":"fail","message":["why"]}):
 *   posts?type=hot|new|my[&fid=][&tag=]   [{tid,fid,subject,content,uid,username,openid,pics [url],
 *                                         replies,likes}]
 *   post?tid=[&uid=]                      one of those with collected, liked and replyList
 *                                         [{pid,uid,username,content,pics}] (uid: that author's only)
 *   user/posts|replies|collections[?uid=] the user's posts, replies (with tid and subject), saved posts
 *   user/follows, user/tags[?uid=]        [{uid,username,openid}], ["topic"]
 * The phpwind calls go to /index.php?m=native&<query>&_json=1 and answer
 * {"state":"success","data":...} or {"state":"fail","message":["why"]}:
 *   c=forumlist (POST)                    forum_list [{fid,name,todayposts,threads}]
 *   c=tag&num=20                          tag_info [{tag_name}]
 *   c=My&a=addCollect, c=My&a=delCollect (POST fid=, tid=)
 * The app calls into a page through init(...) and wind.collectThread, wind.addReplyToH5 and
 * wind.replyThreadSuccessIncr.
 */
var wind = {
    send: function (method, url, body, done) {
        var x = new XMLHttpRequest();
        x.open(method, url);
        x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
        x.onload = function () {
            var r = null;
            try { r = JSON.parse(x.responseText); } catch (e) {}
            if (r && r.state != 'fail') done(r);
            else NativeInterface.showTip(r && r.message ? r.message[0] : 'The site sent a reply that could not be read.');
        };
        x.onerror = function () { NativeInterface.showTip('The forum site can\'t be reached.'); };
        x.send(body);
    },
    params: function (params) {
        var q = [];
        var key = NativeInterface.getSecurityKey();
        if (key) q.push('securityKey=' + encodeURIComponent(key));
        for (var k in params) q.push(k + '=' + encodeURIComponent(params[k]));
        return q.join('&');
    },
    request: function (method, query, params, done) {
        var url = NativeInterface.getWebSite() + '/index.php?m=native&' + query + '&_json=1';
        var q = wind.params(params);
        wind.send(method, method == 'GET' && q ? url + '&' + q : url, method == 'GET' ? null : q,
            function (r) { done(r.data); });
    },
    get: function (query, params, done) { wind.request('GET', query, params, done); },
    post: function (query, params, done) { wind.request('POST', query, params, done); },
    json: function (path, params, done) {
        wind.send('GET', NativeInterface.getWebSite() + '/json/' + path + '?' + wind.params(params), null, done);
    },

    esc: function (s) {
        return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
            .replace(/"/g, '&quot;').replace(/'/g, '&#39;');
    },
    // post text: [face] strings show as their pictures, [share=url,pic]title[/share] as a link
    // opened in the app
    text: function (s) {
        s = wind.esc(s).replace(/\[[a-z]+\]/g, function (m) {
            var f = NativeInterface.getFaceFile(m);
            return f ? '<img class="face" src="../' + f + '">' : m;
        });
        return s.replace(/\[share=([^,\]]*),[^\]]*\]([^\[]*)\[\/share\]/g, function (m, url, title) {
            return '<a href="#" data-url="' + url + '" onclick="wind.share(this); return false">' + title + '</a>';
        });
    },
    share: function (a) {
        var url = decodeURIComponent(a.getAttribute('data-url').replace(/\+/g, ' '));
        NativeInterface.wapShareActivity(url, [], a.textContent);
    },
    pictures: function (urls) {
        return (urls || []).map(function (u, i) {
            return '<img class="pic" src="' + wind.esc(u) + '" onclick="NativeInterface.showPictures(\''
                + wind.esc(urls.join('|')) + '\', ' + i + ')">';
        }).join('');
    },
    list: function (id, items, render) {
        document.getElementById(id).innerHTML = items.length ? items.map(render).join('')
            : '<p class="none">Nothing here yet.</p>';
    },
    // a list of posts in #list; a tap opens the post. type: hot, new, my (what the user follows),
    // forum (fid), tag (tag), space (uid: that user's posts), reply (posts the user replied to),
    // collect (posts the user saved)
    threads: function (params) {
        var paths = {space: 'user/posts', reply: 'user/replies', collect: 'user/collections'};
        wind.json(paths[params.type] || 'posts', params, function (list) {
            wind.list('list', list, function (t) {
                return '<div class="item" onclick="NativeInterface.openPostDetailActivity(\'read\', [\'' + t.tid
                    + '\'])"><b>' + wind.text(t.subject) + '</b><br><small>' + wind.esc(t.username)
                    + (t.replies != null ? ' · ' + t.replies + ' replies' : '') + '</small></div>';
            });
        });
    },
    // the site's topics in #list; a tap opens the topic's posts
    tags: function (query) {
        wind.get(query, {}, function (data) {
            wind.tagList(data.tag_info.map(function (t) { return t.tag_name; }));
        });
    },
    tagList: function (names) {
        wind.list('list', names, function (name) {
            return '<span class="tag" data-tag="' + wind.esc(name)
                + '" onclick="NativeInterface.openNewActivity(\'tag\', [this.getAttribute(\'data-tag\')])">#'
                + wind.esc(name) + '</span>';
        });
    },

    collectThread: function (fid, tid, unused, action) {
        wind.post('c=My&a=' + action, {fid: fid, tid: tid}, function () {
            NativeInterface.setCollect(action == 'addCollect');
            NativeInterface.showTip(action == 'addCollect' ? 'Saved.' : 'Unsaved.');
        });
    },
    addReplyToH5: function (uid, nick, avatar, time, content, pics) {
        var html = '<div class="item"><small>' + wind.esc(nick) + ' · ' + time + '</small><br>' + wind.text(content);
        if (pics) pics.split('|').forEach(function (p) { html += '<img class="pic" src="file://' + encodeURI(p) + '">'; });
        document.getElementById('replies').insertAdjacentHTML('beforeend', html + '</div>');
    },
    replyThreadSuccessIncr: function (div) {
        var el = document.getElementById(div);
        if (el) el.textContent = Number(el.textContent) + 1;
    }
};
