2蚊须洞
3/30.map,/tile0.png
82,4
F7
7
>
