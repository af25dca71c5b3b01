/*
 * Drives the WebView of a MainActivity. It shows the activity's loading spinner when a page starts
 * and hides it when the page finishes or the main frame fails. After each finished page it injects
 * a JavaScript bridge that hides some page controls, sends playback to window.AndroidBridge and
 * silences the page's own audio. A main-frame failure replaces the page with a locally built error
 * card. Links on the site host stay in the WebView, and every other link goes to an external app
 * through an ACTION_VIEW intent. All state is shared through the activity's loadingSpinner and
 * myWebView fields and its string resources.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baipon.radio.MainActivity;
import com.baipon.radio.R;

import kotlin.text.StringsKt;

/**
 * WebViewClient callbacks arrive on the UI thread, so the view and Toast calls below can touch the
 * activity's widgets directly.
 */
public final class RadioWebViewClient extends WebViewClient {
    /**
     * Source of the spinner, the WebView used for the error page, localized strings, and the
     * context for intents and toasts; every callback dereferences it, so it must be non-null.
     */
    public final MainActivity activity;

    public RadioWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs the bridge script on every finished load; the spinner is hidden before the view null
     * check, so it is hidden even when no script can run. The script hides the page's language
     * selector, the right-hand nav buttons other than search, and the volume box. It reflows the
     * player card, forces #fav-btn-main visible through CSS, a 500 ms timeout and a
     * MutationObserver on style and class changes, and sets window.showAddStationDialog,
     * refreshStations, toggleTheme and showAdminMode. The last three of these click page buttons
     * when present, and toggleTheme flips the mdui-theme-dark class and stores bp_theme_mode in
     * localStorage without reloading.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // 隐藏加载圈
        activity.loadingSpinner.setVisibility(View.GONE);

        // The language code is placed unescaped inside a single-quoted JavaScript literal as
        // window.appLanguage, so a value containing a quote or backslash would break the whole
        // script.
        String currentLang = AppLanguage.getLanguage(activity);
        // trimIndent drops the blank first and last lines and strips the smallest indent of
        // non-blank lines, here 12 spaces from the closing line, so the opening line keeps 20 of
        // its 32 spaces; JavaScript ignores this whitespace. The script wraps window.play so that
        // each call runs the page's original play for its UI, then AndroidBridge.playStream(url,
        // name, logo or empty string). It also replaces the audio element with a stubbed clone,
        // clears its src, turns an existing loadSource into a logging no-op and clears
        // audio.onerror, so only the native player makes sound.
        String bridgeCode = StringsKt.trimIndent(
            "\n                                (function() {\n" +
            "                console.log('Sample Radio Bridge injecting...');\n" +
            "                \n" +
            "                // 设置当前语言\n" +
            "                window.appLanguage = '" + currentLang + "';\n" +
            "                console.log('App 语言: ' + window.appLanguage);\n" +
            "                \n" +
            "                // ========== 隐藏网页中的语言切换按钮（因为 App 已有语言设置）==========\n" +
            "                var langSelector = document.getElementById('language-selector');\n" +
            "                if (langSelector) {\n" +
            "                    langSelector.style.display = 'none';\n" +
            "                    console.log('已隐藏网页中的语言切换按钮');\n" +
            "                }\n" +
            "                \n" +
            "                // 通过 CSS 隐藏语言选择器\n" +
            "                var style2 = document.createElement('style');\n" +
            "                style2.textContent = `\n" +
            "                    #language-selector,\n" +
            "                    #language-switch-btn,\n" +
            "                    .language-selector {\n" +
            "                        display: none !important;\n" +
            "                    }\n" +
            "                `;\n" +
            "                document.head.appendChild(style2);\n" +
            "                \n" +
            "                // ========== 1. 隐藏导航栏右侧的管理按钮（但保留搜索按钮）==========\n" +
            "                var navRightButtons = document.querySelector('.nav-content > div:last-child');\n" +
            "                if (navRightButtons) {\n" +
            "                    var buttons = navRightButtons.querySelectorAll('mdui-button-icon');\n" +
            "                    buttons.forEach(function(btn) {\n" +
            "                        var iconName = btn.getAttribute('icon');\n" +
            "                        if (iconName !== 'search') {\n" +
            "                            btn.style.display = 'none';\n" +
            "                            console.log('已隐藏按钮: ' + iconName);\n" +
            "                        } else {\n" +
            "                            console.log('保留搜索按钮');\n" +
            "                        }\n" +
            "                    });\n" +
            "                    \n" +
            "                    var otherBtns = navRightButtons.querySelectorAll('button:not(mdui-button-icon)');\n" +
            "                    otherBtns.forEach(function(btn) {\n" +
            "                        btn.style.display = 'none';\n" +
            "                    });\n" +
            "                    \n" +
            "                    console.log('导航栏右侧按钮处理完成（保留搜索按钮）');\n" +
            "                }\n" +
            "                \n" +
            "                // ========== 2. 隐藏音量控件 ==========\n" +
            "                var volumeBox = document.querySelector('.volume-box');\n" +
            "                if (volumeBox) {\n" +
            "                    volumeBox.style.display = 'none';\n" +
            "                    console.log('已隐藏音量控件');\n" +
            "                }\n" +
            "                \n" +
            "                // ========== 3. 修复播放器布局 ==========\n" +
            "                var playerCard = document.querySelector('.player-card');\n" +
            "                if (playerCard) {\n" +
            "                    playerCard.style.flexWrap = 'wrap';\n" +
            "                    playerCard.style.gap = '10px';\n" +
            "                    playerCard.style.display = 'flex';\n" +
            "                    playerCard.style.alignItems = 'center';\n" +
            "                }\n" +
            "                \n" +
            "                var titleContainer = document.querySelector('.player-card > div:first-of-type + div');\n" +
            "                if (titleContainer) {\n" +
            "                    titleContainer.style.flex = '1';\n" +
            "                    titleContainer.style.minWidth = '100px';\n" +
            "                }\n" +
            "                \n" +
            "                var currentNameSpan = document.getElementById('current-name');\n" +
            "                if (currentNameSpan) {\n" +
            "                    currentNameSpan.style.whiteSpace = 'normal';\n" +
            "                    currentNameSpan.style.wordBreak = 'break-word';\n" +
            "                    currentNameSpan.style.fontSize = '1rem';\n" +
            "                }\n" +
            "                \n" +
            "                // ========== 4. 添加 CSS 强制规则 ==========\n" +
            "                var style = document.createElement('style');\n" +
            "                style.textContent = `\n" +
            "                    #fav-btn-main {\n" +
            "                        display: inline-flex !important;\n" +
            "                        visibility: visible !important;\n" +
            "                        opacity: 1 !important;\n" +
            "                        pointer-events: auto !important;\n" +
            "                    }\n" +
            "                    .player-card #fav-btn-main {\n" +
            "                        display: inline-flex !important;\n" +
            "                    }\n" +
            "                `;\n" +
            "                document.head.appendChild(style);\n" +
            "                \n" +
            "                // ========== 5. 全局变量 ==========\n" +
            "                var currentStation = null;\n" +
            "                \n" +
            "                var activeItem = document.querySelector('.radio-item.active');\n" +
            "                if (activeItem && activeItem.dataset.info) {\n" +
            "                    try {\n" +
            "                        currentStation = JSON.parse(activeItem.dataset.info);\n" +
            "                        console.log('当前选中电台: ' + currentStation.name);\n" +
            "                    } catch(e) {\n" +
            "                        console.error('解析当前电台失败:', e);\n" +
            "                    }\n" +
            "                }\n" +
            "                \n" +
            "                // ========== 6. 保存原始函数 ==========\n" +
            "                var originalPlay = window.play;\n" +
            "                \n" +
            "                // ========== 7. 覆盖 play 函数 ==========\n" +
            "                window.play = function(s, el) {\n" +
            "                    console.log('play 被调用: ' + (s && s.name));\n" +
            "                    currentStation = s;\n" +
            "                    \n" +
            "                    // 调用原始play函数（更新网页UI）\n" +
            "                    if (originalPlay && typeof originalPlay === 'function') {\n" +
            "                        try {\n" +
            "                            originalPlay(s, el);\n" +
            "                        } catch(e) {\n" +
            "                            console.error('原始play函数执行失败:', e);\n" +
            "                        }\n" +
            "                    }\n" +
            "                    \n" +
            "                    // 通知原生播放，让Media3播放同一个流\n" +
            "                    if (window.AndroidBridge && window.AndroidBridge.playStream) {\n" +
            "                        window.AndroidBridge.playStream(s.url, s.name, s.logo || \"\");\n" +
            "                    }\n" +
            "                };\n" +
            "                \n" +
            "                // ========== 8. 重新绑定播放按钮 ==========\n" +
            "                var masterBtn = document.getElementById('master-play-btn');\n" +
            "                if (masterBtn && !masterBtn._hasBridgeListener) {\n" +
            "                    var newBtn = masterBtn.cloneNode(true);\n" +
            "                    if (masterBtn.parentNode) {\n" +
            "                        masterBtn.parentNode.replaceChild(newBtn, masterBtn);\n" +
            "                        masterBtn = newBtn;\n" +
            "                    }\n" +
            "                    \n" +
            "                    masterBtn.onclick = function(e) {\n" +
            "                        e.preventDefault();\n" +
            "                        e.stopPropagation();\n" +
            "                        console.log('播放按钮被点击');\n" +
            "                        \n" +
            "                        if (window.AndroidBridge) {\n" +
            "                            var statusText = document.getElementById('play-status');\n" +
            "                            var isPlaying = statusText && (statusText.innerText === '" + activity.getString(R.string.status_playing) + "' || statusText.innerText === '" + activity.getString(R.string.status_buffering) + "');\n" +
            "                            \n" +
            "                            if (isPlaying) {\n" +
            "                                console.log('调用暂停');\n" +
            "                                window.AndroidBridge.pauseStream();\n" +
            "                            } else {\n" +
            "                                console.log('调用播放');\n" +
            "                                if (currentStation) {\n" +
            "                                    if (originalPlay && typeof originalPlay === 'function') {\n" +
            "                                        var activeItem = document.querySelector('.radio-item.active');\n" +
            "                                        window.play(currentStation, activeItem);\n" +
            "                                    }\n" +
            "                                } else {\n" +
            "                                    var activeItem = document.querySelector('.radio-item.active');\n" +
            "                                    if (activeItem && activeItem.dataset.info) {\n" +
            "                                        try {\n" +
            "                                            var station = JSON.parse(activeItem.dataset.info);\n" +
            "                                            if (originalPlay && typeof originalPlay === 'function') {\n" +
            "                                                window.play(station, activeItem);\n" +
            "                                            }\n" +
            "                                        } catch(e) {\n" +
            "                                            console.error('解析电台失败:', e);\n" +
            "                                        }\n" +
            "                                    }\n" +
            "                                }\n" +
            "                            }\n" +
            "                        }\n" +
            "                    };\n" +
            "                    masterBtn._hasBridgeListener = true;\n" +
            "                    console.log('播放按钮已重新绑定');\n" +
            "                }\n" +
            "                \n" +
            "                // ========== 9. 确保收藏按钮可见 ==========\n" +
            "                function ensureFavoriteButtonVisible() {\n" +
            "                    var favBtn = document.getElementById('fav-btn-main');\n" +
            "                    if (favBtn) {\n" +
            "                        favBtn.style.display = 'inline-flex';\n" +
            "                        favBtn.style.visibility = 'visible';\n" +
            "                        favBtn.style.opacity = '1';\n" +
            "                        return true;\n" +
            "                    }\n" +
            "                    return false;\n" +
            "                }\n" +
            "                \n" +
            "                // ========== 10. 暴露全局方法 ==========\n" +
            "                window.showAddStationDialog = function() {\n" +
            "                    var addBtn = document.getElementById('open-add');\n" +
            "                    if (addBtn) addBtn.click();\n" +
            "                };\n" +
            "                \n" +
            "                window.refreshStations = function() {\n" +
            "                    var refreshBtn = document.getElementById('refresh');\n" +
            "                    if (refreshBtn) refreshBtn.click();\n" +
            "                };\n" +
            "                \n" +
            "                window.toggleTheme = function() {\n" +
            "                    console.log('切换主题（不刷新页面）');\n" +
            "                    \n" +
            "                    var isDark = document.body.classList.contains('mdui-theme-dark');\n" +
            "                    \n" +
            "                    if (isDark) {\n" +
            "                        document.body.classList.remove('mdui-theme-dark');\n" +
            "                        localStorage.setItem('bp_theme_mode', 'light');\n" +
            "                        console.log('切换到浅色模式');\n" +
            "                    } else {\n" +
            "                        document.body.classList.add('mdui-theme-dark');\n" +
            "                        localStorage.setItem('bp_theme_mode', 'dark');\n" +
            "                        console.log('切换到深色模式');\n" +
            "                    }\n" +
            "                    \n" +
            "                    var themeBtn = document.getElementById('theme-toggle');\n" +
            "                    if (themeBtn) {\n" +
            "                        themeBtn.icon = document.body.classList.contains('mdui-theme-dark') ? 'light_mode' : 'dark_mode';\n" +
            "                    }\n" +
            "                };\n" +
            "                \n" +
            "                window.showAdminMode = function() {\n" +
            "                    var adminBtn = document.getElementById('toggle-admin');\n" +
            "                    if (adminBtn) adminBtn.click();\n" +
            "                };\n" +
            "                \n" +
            "                // ========== 11. 初始化 ==========\n" +
            "                setTimeout(function() {\n" +
            "                    try {\n" +
            "                        ensureFavoriteButtonVisible();\n" +
            "                        console.log('Bridge 注入完成');\n" +
            "                    } catch(e) {\n" +
            "                        console.error('初始化失败:', e);\n" +
            "                    }\n" +
            "                }, 500);\n" +
            "                \n" +
            "                var observer = new MutationObserver(function(mutations) {\n" +
            "                    mutations.forEach(function(mutation) {\n" +
            "                        if (mutation.type === 'childList' || mutation.type === 'attributes') {\n" +
            "                            var favBtn = document.getElementById('fav-btn-main');\n" +
            "                            if (favBtn && (favBtn.style.display === 'none' || getComputedStyle(favBtn).display === 'none')) {\n" +
            "                                favBtn.style.display = 'inline-flex';\n" +
            "                                console.log('检测到收藏按钮被隐藏，已恢复');\n" +
            "                            }\n" +
            "                        }\n" +
            "                    });\n" +
            "                });\n" +
            "                \n" +
            "                observer.observe(document.body, {\n" +
            "                    childList: true,\n" +
            "                    subtree: true,\n" +
            "                    attributes: true,\n" +
            "                    attributeFilter: ['style', 'class']\n" +
            "                });\n" +
            "                \n" +
            "                // ========== 12. 禁用网页原生音频 ==========\n" +
            "                var audioElement = document.getElementById('audio-player');\n" +
            "                if (audioElement) {\n" +
            "                    var newAudio = audioElement.cloneNode(true);\n" +
            "                    audioElement.parentNode.replaceChild(newAudio, audioElement);\n" +
            "                    audioElement = newAudio;\n" +
            "                    \n" +
            "                    audioElement.play = function() {\n" +
            "                        console.log('网页播放已被禁用，使用 Android 播放器');\n" +
            "                        return Promise.resolve();\n" +
            "                    };\n" +
            "                    audioElement.pause = function() {\n" +
            "                        console.log('网页暂停已被禁用，使用 Android 播放器');\n" +
            "                    };\n" +
            "                    audioElement.load = function() {};\n" +
            "                    audioElement.src = '';\n" +
            "                    \n" +
            "                    console.log('网页 audio 元素已被禁用');\n" +
            "                }\n" +
            "\n" +
            "                if (window.loadSource) {\n" +
            "                    window.loadSource = function(url, isM3U8) {\n" +
            "                        console.log('loadSource 被拦截，使用 Android 播放器播放: ' + url);\n" +
            "                    };\n" +
            "                }\n" +
            "\n" +
            "                if (window.audio && window.audio.onerror) {\n" +
            "                    window.audio.onerror = null;\n" +
            "                }\n" +
            "                \n" +
            "            })();\n" +
            "    "
        );
        // Inside the script the play button is cloned to shed listeners added with
        // addEventListener, and it gets one onclick. A click pauses through
        // AndroidBridge.pauseStream when #play-status text equals the localized status_playing or
        // status_buffering string; those resources must match the page's wording exactly, or a
        // playing stream is treated as stopped. Otherwise it replays currentStation, or the
        // station parsed from the active item's data-info JSON, through window.play, but only when
        // the page had its own play function. With no AndroidBridge the click does nothing.
        if (view != null) {
            // The script runs in the page's current document context. The null callback discards
            // its result, which the wrapping function leaves undefined anyway.
            view.evaluateJavascript(bridgeCode, null);
        }
    }

    /**
     * Pairs with onPageFinished and onReceivedError, which hide the spinner again.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Keeps WebViewClient's base handling before the spinner change.
        super.onPageStarted(view, url, favicon);
        // 显示加载圈
        activity.loadingSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Called for any failed request, including sub-resources such as images and scripts, not just
     * the page itself.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame failure swaps in the error page; a failed sub-resource leaves the
        // loaded page and spinner untouched, and a null request is ignored.
        if (request != null && request.isForMainFrame()) {
            // 隐藏加载圈
            activity.loadingSpinner.setVisibility(View.GONE);

            // The localized title, message and button text are placed into the HTML without
            // escaping, so they must not contain markup characters. The retry button calls
            // Android.retry(), which only works when the WebView exposes a JavaScript object named
            // Android with that method. Styling is inline because the page is loaded without any
            // external resources.
            String errorHtml = StringsKt.trimIndent(
                "\n        <!DOCTYPE html>\n" +
                "        <html class=\"mdui-theme-auto\">\n" +
                "        <head>\n" +
                "            <meta charset=\"UTF-8\">\n" +
                "            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "            <style>\n" +
                "                :root { --mdui-color-primary: rgb(103, 80, 164); }\n" +
                "                body { font-family: sans-serif; display: flex; align-items: center; justify-content: center; height: 100vh; margin: 0; background-color: #f3edf7; }\n" +
                "                .mdui-card { background: white; border-radius: 28px; padding: 32px; text-align: center; max-width: 280px; box-shadow: 0 4px 12px rgba(0,0,0,0.1); }\n" +
                "                .icon { font-size: 48px; margin-bottom: 16px; }\n" +
                "                h1 { font-size: 24px; margin: 0 0 12px 0; color: #1C1B1F; font-weight: 400; }\n" +
                "                p { font-size: 14px; color: #49454F; margin-bottom: 24px; line-height: 1.5; }\n" +
                "                .mdui-btn { background: var(--mdui-color-primary); color: white; border: none; padding: 12px 24px; border-radius: 20px; font-weight: 500; cursor: pointer; transition: opacity 0.2s; }\n" +
                "                .mdui-btn:active { opacity: 0.8; }\n" +
                "            </style>\n" +
                "        </head>\n" +
                "        <body>\n" +
                "            <div class=\"mdui-card\">\n" +
                "                <div class=\"icon\">📻</div>\n" +
                "                <h1>" + activity.getString(R.string.signal_lost) + "</h1>\n" +
                "                <p>" + activity.getString(R.string.error_message) + "</p>\n" +
                "                <button class=\"mdui-btn\" onclick=\"Android.retry()\">" + activity.getString(R.string.retry) + "</button>\n" +
                "            </div>\n" +
                "        </body>\n" +
                "        </html>\n" +
                "    "
            );
            // A null base URL loads the card as a standalone document with no site origin, and a
            // null history URL adds no separate history entry for it.
            activity.myWebView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
        }
    }

    // 站内链接留在 WebView 中，其他链接交给外部应用打开
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request yields a null URI, which isSiteUrl rejects, so it takes the external-app
        // path below.
        Uri url = request != null ? request.getUrl() : null;
        // Returning false lets the WebView load the link itself, keeping site navigation in the
        // app.
        if (isSiteUrl(url)) {
            return false;
        }
        // Any failure to launch, such as ActivityNotFoundException when no installed app handles
        // the URI, becomes a short toast instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.cannot_open_link), Toast.LENGTH_SHORT).show();
        }
        // True in both outcomes, so a non-site URL never loads inside the WebView, even when no
        // app could open it.
        return true;
    }

    /**
     * Accepts a URI only when its host is the site domain or one of its subdomains; the scheme is
     * not checked, so http and https both pass.
     */
    private static boolean isSiteUrl(Uri url) {
        String host = url != null ? url.getHost() : null;
        // URIs without a host, such as mailto: or tel: links, count as external.
        if (host == null) {
            return false;
        }
        // Locale.ROOT avoids locale-specific case mapping, such as the Turkish dotless i, that
        // could make the comparison below fail.
        host = host.toLowerCase(java.util.Locale.ROOT);
        return host.equals("radio.example") || host.endsWith(".radio.example");
    }
}
