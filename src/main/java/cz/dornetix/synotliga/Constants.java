/*
 * Package name and web addresses shared by the activities; an article link is URL_SPORT_ROOT plus
 * "clanek/" plus the article id.
 */
package cz.dornetix.synotliga;

public interface Constants {

    String PACKAGE_NAME_SPORT = "com.example.newsportal";
    String URL_SPORT_WEB = "https://news-portal.example";
    String URL_SPORT_ROOT = "https://news-portal.example/";

    String ARTICLE_URL_PREFIX = URL_SPORT_ROOT + "clanek/";
}
