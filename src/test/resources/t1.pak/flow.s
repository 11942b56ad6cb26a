?n,0
?hit,0
;n>0
:hit = 1
<
;n=0
:hit = hit + 10
<
=skip
:hit = 99
skip:

:n = n + 1
;n<3
=skip
<
>
:hit = 77
