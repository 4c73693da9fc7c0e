package fr.drasaria.beamy.type;

/**
 * Every accessor prefers big and falls back to small. With neither image, score and size are 0 and
 * both URLs are null.
 */
public class ImageGroup {

	public Image small;
	public Image big;
	
	public void setScore(int score) {
		if (big != null) {
			big.setScore(score);
		} else if (small != null) {
			small.setScore(score);
		}
	}
	
	public int getScore() {
		return big != null ? big.getScore() : small != null ? small.getScore() : 0;
	}
	
	/**
	 * This uses raw width*height, not Image.getArea, so an image with unknown dimensions counts as
	 * size 0 here.
	 */
	public int getSize() {
		return big != null ? big.getWidth()*big.getHeight() : small != null ? small.getWidth()*small.getHeight() : 0;
	}

	public String getSmallUrl() {
		String imgUrlSmall = null;
		if (small != null) {
			imgUrlSmall = small.getUrl();
		} else if (big != null) { // S'il n'y a pas de small, on prend le big pour le small...
			imgUrlSmall = big.getUrl();
		}
		return imgUrlSmall;
	}

	public String getBigUrl() {
		String urlBig = null;
		if (big != null) {
			urlBig = big.getUrl();
		} else if (small != null) { // S'il n'y a pas de big on utilise le small...
			urlBig = small.getUrl();
		}
		return urlBig;
	}
	
	/**
	 * Orders by score first and by pixel size only on a tie. A positive result means this group
	 * ranks higher.
	 */
	public int compareTo(ImageGroup i) {
		if (getScore() == i.getScore()) {
			return getSize() > i.getSize() ? 1 : getSize() == i.getSize() ? 0 : -1;
		} else {
			return getScore() > i.getScore() ? 1 : -1;
		}
	}

}
