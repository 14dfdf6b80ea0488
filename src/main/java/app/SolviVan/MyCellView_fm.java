package app.SolviVan;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyCellView_fm extends LinearLayout {

	private ImageView imagechkbtn = null;
	private ImageView imageview = null;
	private TextView textview = null;

    private LinearLayout ll_1;

    public MyCellView_fm(Context context) {
        this(context, "notset", "dir", 0);// задаем по умолчанию такие данные
    }

    /**
     * Row layout is icon, text filling the remaining width, then a check image on the right.
     */
    public MyCellView_fm(Context context, String iText, String iType, int size) {
        super(context);
        
        // Создаем LinearLayout и нужные нам элемементы:
        ll_1 = new LinearLayout(context);
        // "dir" and "play" show unchecked, their "_check" forms show checked, and any other type
        // shows the empty image.
        imagechkbtn = new ImageView(context);// вместо кнопки чекбокс
        // задаем состояние для чекбокса. Картинка либо включен,либо отключен.
        // а также пустое для файла
        if (iType == "dir") imagechkbtn.setImageResource(R.drawable.btn_check_off);
        else 
		if (iType == "dir_check") imagechkbtn.setImageResource(R.drawable.btn_check_on);
		else 
		if (iType == "play") imagechkbtn.setImageResource(R.drawable.btn_check_off);
		else 
		if (iType == "play_check") imagechkbtn.setImageResource(R.drawable.btn_check_on);
        else
        imagechkbtn.setImageResource(R.drawable.btn_check_empty);
        imagechkbtn.setPadding(3, 0, 7, 0);
        
        imageview = new ImageView(context);// задаем Imageview на картинку
        if (iType == "dir" || iType == "dir_check") imageview.setImageResource(R.drawable.folder);
		else 
		if (iType == "play" || iType == "play_check") imageview.setImageResource(R.drawable.play);
        else imageview.setImageResource(R.drawable.file);
        // инициализация paddin картинки
        switch(size) {
		case 2:
			imageview.setPadding(0, 4, 0, 4);
			break;
		case 1:
			imageview.setPadding(0, 2, 0, 2);
			break;
		case 0:
			imageview.setPadding(0, 0, 0, 0);
			break;
		}
        
        textview = new TextView(context); // и на текст
        textview.setText(iText);
		switch(size) {
		case 2:
			textview.setTextSize(20);
			break;
		case 1:
			textview.setTextSize(18);
			break;
		case 0:
			textview.setTextSize(16);
			break;
		}
        textview.setPadding(2, 0, 0, 0);// отступ
        
        ll_1.setOrientation(LinearLayout.HORIZONTAL);// задаем горизонтальное расположение по умолчанию
        ll_1.addView(textview,// добавляем в LinearLayout текст
                new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        LinearLayout.LayoutParams txtvLayoutParam = // параметры для LinearLayout с текстом
        	new LinearLayout.LayoutParams(
        		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);// и растягиваем текст
        // Weight 1 makes the text block take all space left by the icon and check image.
        txtvLayoutParam.weight = 1.0f;// устанавливаем оптимальный размер
        txtvLayoutParam.gravity = Gravity.CENTER_VERTICAL;
        
        // добавляем элементы в сам этот класс
        this.addView(imageview, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));// добавляем картинку
        
        this.addView(ll_1, txtvLayoutParam);// и с помощью txtvLayoutParam добавляем LinearLayout в группу
        this.addView(imagechkbtn, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams. WRAP_CONTENT));// и добавляем в группу чекбокс
    }
}
